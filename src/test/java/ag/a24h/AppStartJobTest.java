package ag.a24h;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import org.junit.Test;

/** Job 1: the app starts from its launcher activity and, as a guest, reaches the home screen. */
public class AppStartJobTest extends AppTest {
    @Test
    public void startGoesThroughFirstScreensToHome() throws Exception {
        startApp(null);
        waitForText("Next", 30000);   // the first-time screens, after network, A/B tests, resources, guest sign-up
        toHomeScreen(30000);
        waitForOnAir(101, 20000);   // the start page's first card, the backend's first channel, in preview
    }
}
