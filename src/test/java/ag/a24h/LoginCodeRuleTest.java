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
 * Job 2's rule: a wrong SMS code is refused by the server and the form lets the user try again.
 * Each class starts the app once: a class is one run of the app's process.
 */
public class LoginCodeRuleTest extends AppTest {

    /** A new process: nothing of a previous run's token in memory. */
    @Before
    public void freshProcess() {
        HTTPTransport.setToken(null);
        Login2Activity.showFTE = true;
    }

    @Test
    public void wrongSmsCodeIsRefusedThenRightOneAccepted() throws Exception {
        String phone = "9002223344";
        openPhoneForm();
        String code = sendPhone(phone);
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        enterCode(wrong);
        waitForText("Sign-in failed", 15000);
        assertTrue(AppHost.shows("The code is wrong or has expired"));
        AppHost.run(1000);
        assertTrue(AppHost.current() instanceof Login2Activity);
        // "Cancel" stays on the code step; the code sent still holds
        focusOn(AppHost.top(), "Cancel");
        AppHost.press("DPAD_CENTER");
        assertTrue(AppHost.runUntil(() -> authForm() != null && authForm().getCodeFragment().isActive(), 10000));
        enterCode(code);
        waitFor(MainActivity.class, 40000);
    }

}
