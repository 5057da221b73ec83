package ag.a24h._leanback.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The profile manager (main menu's profile item -> ProfilesDialog -> its settings button
 * -> ProfileManagerDialog) deletes a profile on the server; the profile list shows it no more.
 * (One app start per class: the app's static state lives as long as the test JVM.)
 */
public class ProfileManagerJobTest extends AppTest {

    private static void key(String name) {
        AppHost.navigate(name);
        AppHost.run(700);
    }

    @Test
    public void managerDeletesAProfile() throws Exception {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        ProfileSwitchJobTest.startToHomeAsAdult();
        ProfileSwitchJobTest.openProfilesFromMenu();
        AppHost.run(1000);
        key("DPAD_DOWN");   // the settings button under the profiles
        AppHost.press("DPAD_CENTER");
        assertTrue("the profile manager opens", AppHost.runUntil(() -> ProfileManagerDialog.isShow, 10000));
        AppHost.run(1500);
        for (int i = 0; i < 3 && !AppHost.focusedShows("Kids"); i++) key("DPAD_DOWN");
        assertTrue(AppHost.focusedShows("Kids"));
        key("DPAD_RIGHT");   // into Kids' actions
        for (int i = 0; i < 5 && !AppHost.focusedShows("Delete profile"); i++) key("DPAD_DOWN");
        assertTrue(AppHost.focusedShows("Delete profile"));
        AppHost.press("DPAD_CENTER");
        waitForText("Delete this profile?", 5000);
        AppHost.run(500);
        AppHost.press("DPAD_CENTER");   // Delete
        assertTrue("the server deletes it", AppHost.runUntil(() -> !backend.profileNames().contains("Kids"), 10000));
        assertEquals(Arrays.asList("Adult"), backend.profileNames());
        assertTrue("the manager's list drops it", AppHost.runUntil(() -> !AppHost.shows("Kids"), 10000));
        assertTrue(AppHost.shows("Add profile"));
    }
}
