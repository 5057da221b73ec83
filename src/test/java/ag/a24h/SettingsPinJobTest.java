package ag.a24h;

import static org.junit.Assert.assertFalse;

import ag.a24h._leanback.activities.HomeMenuJobTest;
import org.junit.Test;

/** Job 10's rule: settings put behind the parental PIN open only with the account's code. */
public class SettingsPinJobTest extends AppTest {

    @Test
    public void settingsBehindThePinRefuseAWrongCode() throws Exception {
        HomeMenuJobTest.startToHome();
        // the user had put the settings behind the parental PIN
        ag.common.tools.GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls", true);
        ag.common.tools.GlobalVar.GlobalVars().setPrefBoolean("settingsAccess", true);
        SettingsJobTest.menu("Settings");
        SettingsJobTest.key("DPAD_CENTER");
        waitForText("PIN", 10000);
        for (char c : "1234".toCharArray()) SettingsJobTest.key(String.valueOf(c));
        SettingsJobTest.key("DPAD_CENTER");   // Next has the focus after four digits
        AppHost.run(1500);
        assertFalse(AppHost.shows("Restrictions"));   // a wrong code keeps the settings closed
        for (char c : "0000".toCharArray()) SettingsJobTest.key(String.valueOf(c));   // the account's code
        for (int i = 0; i < 6 && !nextFocused(); i++)
            SettingsJobTest.key("DPAD_DOWN");   // from the keyboard to Next, when the focus stayed there
        SettingsJobTest.key("DPAD_CENTER");
        waitForText("Restrictions", 10000);
    }

    /** Whether the PIN dialog's Next button has the focus. */
    private static boolean nextFocused() {
        android.view.View window = AppHost.windows().get(AppHost.windows().size() - 1);
        android.view.View focused = window.findFocus();
        return focused != null && focused.getId() == R.id.btnNext;
    }
}
