package ag.a24h._leanback.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.api.Device;
import ag.a24h.api.models.settings.ParentalSettings;
import org.junit.Test;

/**
 * Job 3: an account with several profiles gets the profile screen after the start; the profile
 * chosen there is selected on the server and the home screen follows. (One app start per class:
 * the app's static state lives as long as the test JVM.)
 */
public class ProfileJobTest extends AppTest {
    /** From the start through the first-time screens to the profile screen. */
    static void startToProfiles(boolean restrictProfiles) throws Exception {
        backend.addNewUserProfile("Kids", "child");   // the guest account comes with a child profile too
        startApp(null);
        waitForText("Next", 30000);
        assertTrue(AppHost.runUntil(() -> {
            if (AppHost.current() instanceof ProfileActivity) return true;
            if (AppHost.focusedShows("Next")) AppHost.press("DPAD_CENTER");
            return false;
        }, 30000));
        waitForText("Adult", 20000);   // the focused profile's name, the account's first profile
        if (restrictProfiles) {
            // what the restriction settings do: the device's parental settings, saved on the server
            assertNotNull(Device.device);
            boolean[] saved = {false};
            ParentalSettings.profileAccess(true, () -> saved[0] = true);
            assertTrue(AppHost.runUntil(() -> saved[0], 10000));
        }
    }

    @Test
    public void chosenProfileOpensHome() throws Exception {
        startToProfiles(false);
        AppHost.run(600);
        android.widget.TextView settings = AppHost.top().findViewById(ag.a24h.R.id.btnSettings);
        assertTrue("the profiles' settings button has no word", settings.getText().length() > 0 && AppHost.onScreen(settings));
        AppHost.navigate("DPAD_RIGHT");   // from the first profile (Adult) to Kids
        waitForText("Kids", 5000);
        AppHost.press("DPAD_CENTER");
        waitFor(MainActivity.class, 30000);
        assertEquals("Kids", backend.selectedProfileName());
        assertEquals("Kids", ag.a24h.api.Profiles.current.name);
    }
}
