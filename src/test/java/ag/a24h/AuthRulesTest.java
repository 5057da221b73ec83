package ag.a24h;

import static ag.a24h.LoginJobTest.api;
import static ag.a24h.LoginJobTest.authForm;
import static ag.a24h.LoginJobTest.enterCode;
import static ag.a24h.LoginJobTest.focusOn;
import static ag.a24h.LoginJobTest.openPhoneForm;
import static ag.a24h.LoginJobTest.sendPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import ag.a24h.Managers.AuthManager;
import ag.a24h._leanback.activities.MainActivity;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.system.ActivityManager;
import com.google.gson.JsonElement;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 2's rules: a device id and token that the server no longer knows (401) are dropped and the
 * start asks again; the stored token's and device id's cipher (AuthManager); the launcher.
 * Each class starts the app once: a class is one run of the app's process.
 */
public class AuthRulesTest extends AppTest {

    /** A new process: nothing of a previous run's token in memory. */
    @Before
    public void freshProcess() {
        HTTPTransport.setToken(null);
        Login2Activity.showFTE = true;
    }

    @Test
    public void staleDeviceAndTokenAreDroppedAndSignInStartsAgain() throws Exception {
        // a device id and token the server no longer knows (auth/device and the token answer 401)
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "424242");
        GlobalVar.GlobalVars().setPrefStr("token", "expired-token");
        startApp(null);
        waitForText("Next", 30000);   // the first-time screens of a device with no account
        assertNotEquals("424242", GlobalVar.GlobalVars().getPrefStr("device_id_24h", ""));
        assertNotEquals("expired-token", HTTPTransport.getToken());
    }

    @Test
    public void storedTokenSurvivesItsCipherOnlyWithTheRightText() throws Exception {
        HTTPTransport.setToken("tok-1234567890");
        String stored = AuthManager.getAuthToken();
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("tok-1234567890"));
        HTTPTransport.setToken("other");
        AuthManager.setAuthToken(stored);
        assertEquals("tok-1234567890", HTTPTransport.getToken());
        // a text that is not the cipher's gives no token
        AuthManager.setAuthToken("bm90IGEgY2lwaGVy");
        assertEquals("", HTTPTransport.getToken());
        // the device id goes through the same cipher (the deep-link secret)
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "1006");
        String key = AuthManager.getAuthKey();
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
        AuthManager.setAuthKey(key);
        assertEquals("1006", GlobalVar.GlobalVars().getPrefStr("device_id_24h", ""));
    }

    @Test
    public void launcherIsLogin2ActivityBeforeAnythingRuns() throws Exception {
        assertEquals(Login2Activity.class, ActivityManager.getStartActivity());
        ComponentName launcher = AppHost.launchIntent(null).getComponent();
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(launcher, 0);
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        assertEquals(Login2Activity.class.getName(), name);
    }

}
