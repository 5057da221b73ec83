package ag.a24h._leanback.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h.api.Profiles;
import android.view.View;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Another profile, chosen from the main menu's profile item (BaseMainDialog ->
 * ProfilesDialog), becomes the app's profile on the server and in the app, and home comes back.
 * (One app start per class: the app's static state lives as long as the test JVM.)
 */
public class ProfileSwitchJobTest extends AppTest {

    /** Whether the profiles dialog's list, loaded, is on screen. */
    static boolean profilesShown() {
        for (View w : AppHost.windows()) {
            View v = w.findViewById(R.id.btnSettings);
            if (v != null && v.isShown()) return true;
        }
        return false;
    }

    /** An account with the profiles Adult and Kids, from the start to home as Adult. */
    static void startToHomeAsAdult() throws Exception {
        backend.addNewUserProfile("Kids", "child");   // the guest account comes with a second profile
        startApp(null);
        // through the first-time screens to the profile screen at start, on its first profile (Adult)
        assertTrue(AppHost.runUntil(() -> {
            if (AppHost.current() instanceof ProfileActivity && AppHost.shows("Adult")) return true;
            if (AppHost.focusedShows("Next")) AppHost.press("DPAD_CENTER");
            return false;
        }, 60000));
        AppHost.run(600);
        AppHost.press("DPAD_CENTER");
        waitFor(MainActivity.class, 30000);
        waitForOnAir(101, 20000);
        assertEquals("Adult", backend.selectedProfileName());
    }

    /** The main menu (Back), up to its profile item, which opens the profiles dialog. */
    static void openProfilesFromMenu() {
        AppHost.run(1000);
        AppHost.press("BACK");
        assertTrue("the menu opens", AppHost.runUntil(() -> BaseMainDialog.isShow, 5000));
        AppHost.run(500);
        assertTrue("the menu's profile item takes the focus", AppHost.runUntil(() -> {
            if (profileItemFocused()) return true;
            AppHost.navigate("DPAD_UP");
            AppHost.run(300);
            return false;
        }, 5000));
        // a press that the menu lets pass without a click (seen now and then): as a user, press
        // again while the menu still stands on its profile item
        for (int i = 0; i < 3 && !profilesShown(); i++) {
            AppHost.run(300);
            if (profileItemFocused()) AppHost.press("DPAD_CENTER");
            AppHost.runUntil(ProfileSwitchJobTest::profilesShown, 4000);
        }
        if (!AppHost.runUntil(ProfileSwitchJobTest::profilesShown, 6000)) {
            AppHost.screen("without the profiles dialog");
            throw new AssertionError("the profiles dialog did not open");
        }
    }

    private static boolean profileItemFocused() {
        View focused = AppHost.top().findFocus();
        return focused != null && focused.getId() == R.id.profile;
    }

    @Test
    public void profileFromTheMenuSwitchesTheProfile() throws Exception {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        startToHomeAsAdult();
        openProfilesFromMenu();
        AppHost.run(1000);
        AppHost.navigate("DPAD_RIGHT");   // Adult (the last used, first) -> Kids
        waitForText("Kids", 5000);   // the focused profile's name
        AppHost.run(300);
        AppHost.press("DPAD_CENTER");
        assertTrue("the server's profile switches", AppHost.runUntil(() -> "Kids".equals(backend.selectedProfileName()), 20000));
        assertTrue(AppHost.runUntil(() -> Profiles.current != null && "Kids".equals(Profiles.current.name), 10000));
        assertTrue("the profiles dialog closes", AppHost.runUntil(() -> !profilesShown(), 10000));
        waitForOnAir(101, 20000);   // home again, with the data reloaded for Kids
        assertTrue(AppHost.current() instanceof MainActivity);
    }
}
