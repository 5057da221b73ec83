package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.common.data.HTTPTransport;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 13: the debt check at the start. What the dialog says follows the account's subscriptions on
 * the server; closing it goes on to the home screen.
 */
public class DebtJobTest extends AppTest {

    /** A new process: nothing of a previous run's token in memory. */
    @Before
    public void freshProcess() {
        HTTPTransport.setToken(null);
        Login2Activity.showFTE = true;
    }

    @Test
    public void baseEndingTomorrowShowsDebtDialogThenHome() throws Exception {
        String phone = "9005556677";
        LoginJobTest.openPhoneForm();
        String code = LoginJobTest.sendPhone(phone);
        // the account's free base packet runs out in a day
        assertEquals(1, backend.endBaseSubscriptionsIn(phone, 86400));
        LoginJobTest.enterCode(code);
        waitForText("Promotional access is ending", 40000);
        assertTrue(AppHost.shows("ends in 24"));
        assertTrue(AppHost.current() instanceof Login2Activity);
        LoginJobTest.focusOn(AppHost.top(), "Close");
        AppHost.press("DPAD_CENTER");
        waitFor(MainActivity.class, 30000);
    }
}
