package ag.a24h.Managers;

import static org.junit.Assert.assertFalse;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.activities.MainActivity;
import org.junit.Test;

/** Deep links: a link that needs a signed-in user does not let a device without a token past the first screens. */
public class DeepLinkAuthJobTest extends AppTest {
    @Test
    public void linkNeedingAnAccountIsRefusedWithoutAToken() throws Exception {
        // packets need a signed-in user: the link is refused and the usual first screens come and stay
        startApp("a24h://ag.tv.a24h/packets");
        waitForText("Next", 30000);
        assertFalse(AppHost.runUntil(() -> AppHost.current() instanceof MainActivity, 5000));
    }
}
