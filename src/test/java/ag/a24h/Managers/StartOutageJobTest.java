package ag.a24h.Managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.Login2Activity;
import ag.a24h._leanback.activities.MainActivity;
import backend.Backend;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start while the server is down (nothing answers on its address) stops at the
 * connection error; once the server is back, the user's "Try again" goes on to the home screen.
 * (One app start per class: the app's static state lives as long as the test JVM.)
 */
public class StartOutageJobTest extends AppTest {

    @Test
    public void retryAfterOutageReachesHome() throws Exception {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        backend.stop();   // the outage: the service's address refuses connections
        backend = null;
        startApp(null);
        waitForText("Network error. Check your connection.", 20000);
        assertTrue(AppHost.focusedShows("Try again"));
        AppHost.run(2000);
        assertTrue(AppHost.current() instanceof Login2Activity);   // the start goes no further

        backend = Backend.start(Backend.PORT);   // the service is back
        assertTrue(AppHost.runUntil(() -> AppHost.focusedShows("Try again"), 5000));
        AppHost.press("DPAD_CENTER");   // Try again, on the error in front
        // on through the first-time screens, as a guest, to home
        assertTrue("home did not come up", AppHost.runUntil(() -> {
            if (AppHost.current() instanceof MainActivity) return true;
            if (AppHost.focusedShows("Next")) AppHost.press("DPAD_CENTER");
            else if (AppHost.shows("Next")) AppHost.navigate("DPAD_RIGHT");
            return false;
        }, 60000));
        waitForOnAir(101, 20000);
        assertFalse(AppHost.shows("Network error. Check your connection."));
    }
}
