package ag.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Stream;
import ag.a24h.api.v3.ChannelList;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * A channel whose stream carries pre-roll links plays its ad first. The VAST comes from
 * the backend's ad server, the trackers fire at it as the ad plays, and the channel starts after.
 */
public class PreRollJobTest extends AppTest {
    private static final long AD_CHANNEL = 107;   // Music Demo: its stream has a pre-roll in the seed

    private static List<String> events() {
        List<String> out = new ArrayList<>();
        for (JsonObject hit : backend.adHits())
            out.add(hit.get("event").getAsString());
        return out;
    }

    @Test
    public void preRollTrackersFireThenChannelPlays() throws Exception {
        startApp("a24h://ag.tv.a24h/channels/" + AD_CHANNEL);
        toHomeScreen(60000);
        // the ad: its impression and start are counted as it begins
        boolean started = AppHost.runUntil(() -> events().contains("start"), 40000);
        if (!started) AppHost.screen("without the ad's start");
        assertTrue("the ad did not start: " + events(), started);
        assertTrue(events().contains("impression"));
        // played to its end: every quartile, then complete
        boolean complete = AppHost.runUntil(() -> events().contains("complete"), 30000);
        if (!complete) AppHost.screen("without the ad's end");
        assertTrue("the ad did not play to its end: " + events(), complete);
        // trackers still due at the end go out with complete, each on a request of its own: any order
        assertTrue(events().toString(), AppHost.runUntil(() -> events().containsAll(
                Arrays.asList("firstQuartile", "midpoint", "thirdQuartile")), 5000));
        List<String> e = events();
        assertTrue(e.toString(), e.indexOf("start") < e.indexOf("complete"));
        for (JsonObject hit : backend.adHits())
            assertEquals(String.valueOf(AD_CHANNEL), hit.get("channel").getAsString());
        // then the channel itself, live, from the backend's playlist
        boolean live = AppHost.runUntil(() -> PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live
                && ChannelList.getCurrent() != null && ChannelList.getCurrent().id == AD_CHANNEL
                && Stream.current != null && Stream.current.url != null && Stream.current.url.contains("/hls/"), 20000);
        if (!live) AppHost.screen("without the channel after the ad");
        assertTrue("the channel did not start after the ad", live);
        // the channel's restart after the ad is within the ad period: no second ad
        AppHost.run(3000);
        int impressions = 0;
        for (String event : events())
            if (event.equals("impression")) impressions++;
        assertEquals("one ad per period", 1, impressions);
    }
}
