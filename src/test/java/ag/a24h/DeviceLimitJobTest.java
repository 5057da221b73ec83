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
 * Job 2: signing in on one device more than the account may have: adding it answers 400, the app opens
 * DeviceActivity, and removing another device would let the start go on.
 * Each class starts the app once: a class is one run of the app's process.
 */
public class DeviceLimitJobTest extends AppTest {

    /** A new process: nothing of a previous run's token in memory. */
    @Before
    public void freshProcess() {
        HTTPTransport.setToken(null);
        Login2Activity.showFTE = true;
    }

    @Test
    public void deviceLimitOpensDeviceListOfTheAccount() throws Exception {
        String phone = "9003334455";
        // the account is already signed in on as many TVs as it may have
        api("POST", "users", null, "{\"phone\":\"7" + phone + "\"}");
        api("POST", "otps", null, "{\"phone\":\"7" + phone + "\"}");
        String token = api("POST", "auth/otp", null, "{\"phone\":\"7" + phone + "\",\"token\":\""
                + backend.lastCodeSentTo(phone) + "\"}").getAsJsonObject().get("access_token").getAsString();
        for (int i = 1; i <= 5; i++)
            api("POST", "users/self/devices", token, "{\"serial\":\"other-tv-" + i + "\",\"name\":\"TV " + i + "\"}");

        openPhoneForm();
        enterCode(sendPhone(phone));
        waitFor(DeviceActivity.class, 30000);
        waitForText("TV 1", 10000);
        assertEquals(5, api("GET", "users/self/devices", token, null).getAsJsonArray().size());

        assertTrue(AppHost.shows("TV 5"));
        assertTrue(AppHost.shows("Too many devices"));
    }

}
