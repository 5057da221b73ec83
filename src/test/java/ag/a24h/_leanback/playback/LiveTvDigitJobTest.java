package ag.a24h._leanback.playback;

import static ag.a24h._leanback.playback.LiveTvJobTest.playFirstChannel;
import static ag.a24h._leanback.playback.LiveTvJobTest.playerUri;
import static ag.a24h._leanback.playback.LiveTvJobTest.shownDialogs;
import static ag.a24h._leanback.playback.LiveTvJobTest.typeNumber;
import static ag.a24h._leanback.playback.LiveTvJobTest.waitForChannelStream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.api.v3.ChannelList;
import org.junit.Test;

/** Job: live TV, channel by number. A digit typed during playback switches channel (NumberChannelsFragment). */
public class LiveTvDigitJobTest extends AppTest {
    @Test
    public void digitSwitchesChannel() throws Exception {
        playFirstChannel();
        typeNumber("2");
        // the number panel names the typed channel, which plays 3 s after the last digit
        assertTrue("the digit was not taken; dialogs shown " + shownDialogs(),
                AppHost.runUntil(() -> AppHost.shows("Demo News 24"), 2000));
        String next = waitForChannelStream(102, 10000);
        assertEquals(next, playerUri());
        assertEquals(102, ChannelList.getCurrent().getId());
    }
}
