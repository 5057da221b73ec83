package ag.a24h._leanback.playback.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.playback.players.ad.AdOverlay;
import ag.a24h.api.models.Stream;
import ag.a24h.api.v3.ChannelList;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import ru.welsavia.channelone.tv1player.player.ValvoroTvPlayerApi;
import ru.welsavia.channelone.tv1player.player.VideoPlayer;

/**
 * A channel that the server marks for the partner (Valvoro) player plays through it: the
 * stream gives the player's configuration address, the player's ad SDK plays the configured
 * pre-roll (a VAST of the backend's ad server, whose trackers fire there), then the channel's stream.
 */
public class ValvoroRollJobTest extends AppTest {
    private static final long PARTNER_CHANNEL = 109;   // Partner Demo: "valvoro" with a pre-roll in the seed

    private static List<String> events() {
        List<String> out = new ArrayList<>();
        for (JsonObject hit : backend.adHits())
            out.add(hit.get("event").getAsString());
        return out;
    }

    /** The partner player's API while PlayerValvoro holds the video, else null. */
    private static ValvoroTvPlayerApi partnerPlayer() {
        PlayerSelector selector = PlayerSelector.getPlayerSelector();
        PlayerBase holder = selector == null ? null : selector.getVideoHolder();
        return holder instanceof PlayerValvoro ? ((PlayerValvoro) holder).valvoroTvPlayerApi : null;
    }

    @Test
    public void partnerChannelPlaysPreRollThenStream() throws Exception {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        startApp("a24h://ag.tv.a24h/channels/" + PARTNER_CHANNEL);
        toHomeScreen(60000);
        // the ad starts in the partner player (its content is the advert, the app's overlay over it)
        boolean[] inPartnerPlayer = {false};
        boolean started = AppHost.runUntil(() -> {
            ValvoroTvPlayerApi p = partnerPlayer();
            if (p != null && p.getContentType() == VideoPlayer.ContentType.ADVERT && AdOverlay.adShow)
                inPartnerPlayer[0] = true;
            return events().contains("start");
        }, 40000);
        if (!started) AppHost.screen("without the ad's start");
        assertTrue("the ad did not start: " + events(), started);
        assertTrue("the ad did not play in the partner player", inPartnerPlayer[0]);
        assertTrue(events().contains("impression"));
        // the app's own ad links are not used for it: the stream came as a configuration
        assertTrue(Stream.current != null && Stream.current.isValvoro() && Stream.current.adLinks == null);
        boolean complete = AppHost.runUntil(() -> events().contains("complete"), 30000);
        if (!complete) AppHost.screen("without the ad's end");
        assertTrue("the ad did not play to its end: " + events(), complete);
        for (JsonObject hit : backend.adHits())
            assertEquals(String.valueOf(PARTNER_CHANNEL), hit.get("channel").getAsString());
        // then the channel's live stream from the configuration, in the partner player
        boolean live = AppHost.runUntil(() -> {
            ValvoroTvPlayerApi p = partnerPlayer();
            return p != null && p.getContentType() == VideoPlayer.ContentType.MAIN
                    && p.getState() == VideoPlayer.State.STARTED.INSTANCE
                    && backend.liveStreamUrls(PARTNER_CHANNEL).contains(p.getSteamUrl());
        }, 20000);
        if (!live) AppHost.screen("without the channel after the ad; partner player at "
                + (partnerPlayer() == null ? null : partnerPlayer().getSteamUrl()));
        assertTrue("the channel's stream did not follow the ad", live);
        assertEquals(PARTNER_CHANNEL, ChannelList.getCurrent().getId());
        assertFalse("the ad overlay stayed", AdOverlay.adShow);
    }
}
