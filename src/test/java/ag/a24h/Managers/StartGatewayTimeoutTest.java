package ag.a24h.Managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.Login2Activity;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.Users;
import org.junit.Test;

/**
 * The rule beside the outage: a 504 from the service's gateway (its servers overloaded)
 * is no error for the user: the start asks again every few seconds without a dialog and goes on
 * by itself once the service answers.
 * (One app start per class: the app's static state lives as long as the test JVM.)
 */
public class StartGatewayTimeoutTest extends AppTest {

    @Test
    public void startWaitsOutGatewayTimeouts() throws Exception {
        backend.setOverloaded(true);
        startApp(null);
        AppHost.run(8000);   // the first answer and at least one more attempt
        assertTrue(AppHost.current() instanceof Login2Activity);
        assertNull(Users.network);
        assertFalse("no error dialog", AppHost.shows("Try again"));

        backend.setOverloaded(false);
        // no retry by the user: only the first-time screens' Next on the way home
        toHomeScreen(60000);
        waitForOnAir(101, 20000);
    }
}
