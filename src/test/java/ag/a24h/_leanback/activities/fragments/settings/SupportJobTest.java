package ag.a24h._leanback.activities.fragments.settings;

import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import org.junit.Test;

/**
 * Job 10: the Support page shows the provider's contacts, opens the user
 * agreement that the backend serves, and runs the speed test against the backend's test file.
 */
public class SupportJobTest extends AppTest {
    @Test
    public void supportShowsContactsAgreementAndASpeedTestResult() throws Exception {
        SettingsSteps.startToSettings();
        SettingsSteps.settingsItem("Support", "DPAD_DOWN");
        waitForText("Information", 10000);
        SettingsSteps.key("DPAD_RIGHT");   // into the page, on Information
        assertTrue(AppHost.focusedShows("Information"));
        waitForText("+7 800 000-00-00", 10000);   // the provider's support phone
        assertTrue(AppHost.shows("Demo TV"));   // the provider
        // the user agreement, as the backend has it
        SettingsSteps.settingsItem("User agreement", "DPAD_DOWN");
        SettingsSteps.key("DPAD_CENTER");
        waitForText("you accept these terms of service", 10000);
        SettingsSteps.key("BACK");
        AppHost.run(500);
        // the speed test downloads the backend's test file and shows the speed and its advice
        SettingsSteps.settingsItem("Speed test", "DPAD_DOWN");
        SettingsSteps.key("DPAD_CENTER");
        waitForText("Mbit/s", 20000);
        waitForText("Your connection is good for", 20000);
    }
}
