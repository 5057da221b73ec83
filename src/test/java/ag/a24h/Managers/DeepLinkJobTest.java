package ag.a24h.Managers;

import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.activities.MainActivity;
import org.junit.Test;

/** Job: deep links (a24h://ag.tv.a24h/...) open what they name, from the start and while the app runs. */
public class DeepLinkJobTest extends AppTest {
    private static final String LINK = "a24h://ag.tv.a24h/";

    private static void waitForStream(long channelId, long millis) {
        assertTrue("no live stream of channel " + channelId,
                AppHost.runUntil(() -> backend.liveStreamChannelIds().contains(channelId), millis));
    }

    @Test
    public void channelLinkPlaysTheChannelFromTheStartAndWhileRunning() throws Exception {
        startApp(LINK + "channels/102");
        // a guest link skips the first-time screens: the guest signs up and the home screen plays the channel
        waitFor(MainActivity.class, 60000);
        waitForStream(102, 30000);

        // a second link while the app runs reaches the running app (onNewIntent)
        AppHost.launch(AppHost.launchIntent(LINK + "channels/103"), null, -1);
        waitForStream(103, 30000);
    }

    @Test
    public void contentLinkOpensItsCard() throws Exception {
        startApp(LINK + "content/5002");
        waitFor(MainActivity.class, 60000);
        waitForText("Two friends drive across the country in winter.", 30000);
    }
}
