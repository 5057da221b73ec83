package ag.a24h._leanback.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.api.models.Stream;
import ag.a24h.api.v3.ChannelList;
import org.junit.Test;

/**
 * Job 4: the home screen's preview plays the focused item in its window, with the stream address
 * the server hands out for that item.
 */
public class HomePreviewJobTest extends AppTest {
    @Test
    public void previewPlaysTheFocusedItemsStream() throws Exception {
        HomeMenuJobTest.startToHome();
        // the first card, the first channel, plays in the preview window
        assertTrue("the first channel's stream", AppHost.runUntil(() ->
                Stream.current != null && backend.streamChannelId(Stream.current.url) == 101, 20000));
        AppHost.run(1000);
        AppHost.navigate("DPAD_RIGHT");   // the next card, the second channel
        if (!AppHost.runUntil(() -> Stream.current != null && backend.streamChannelId(Stream.current.url) == 102, 20000)) {
            AppHost.screen("preview without channel 102, current " + ChannelList.getCurrent().getId());
            throw new AssertionError("the focused channel's stream");
        }
        assertEquals(102, ChannelList.getCurrent().getId());
    }
}
