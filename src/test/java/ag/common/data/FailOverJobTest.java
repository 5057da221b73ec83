package ag.common.data;

import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.activities.FailOverActivity;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.FailOver;
import org.junit.Test;

/** Job: when the service goes into reserve mode the app switches to the failover screen, and back when it ends. */
public class FailOverJobTest extends AppTest {

    /** The checker asks again after use_fail_over_timeout (5 minutes). */
    private static void nextCheck() {
        AppHost.skip(300000);
    }

    @Test
    public void reserveModeSwitchesToFailOverAndBack() throws Exception {
        startApp(null);
        // through the first-time screens, as a guest, to the home screen
        toHomeScreen(60000);
        int before = backend.liveStreamChannelIds().size();

        backend.setFailOver(true);
        nextCheck();
        waitFor(FailOverActivity.class, 30000);
        assertTrue(FailOver.isFailOver);
        // the saved channel plays there
        assertTrue(AppHost.runUntil(() -> backend.liveStreamChannelIds().size() > before, 30000));

        backend.setFailOver(false);
        nextCheck();
        assertTrue(AppHost.runUntil(() -> !(AppHost.current() instanceof FailOverActivity), 30000));
        assertTrue(!FailOver.isFailOver);
    }
}
