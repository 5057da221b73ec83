package ag.counters;

import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.playback.LiveTvJobTest;
import ag.a24h.api.Users;
import com.google.gson.JsonObject;
import org.junit.Test;

/** Job: a playback is reported to the metrics address: the channel the user started, signed and with the device. */
public class PlaybackMetricsJobTest extends AppTest {

    private static boolean reported(long channelId) {
        for (JsonObject e : backend.metricsEvents()) {
            if ("playback".equals(e.has("method") ? e.get("method").getAsString() : null)
                    && e.has("cn") && e.get("cn").getAsString().equals(String.valueOf(channelId))
                    && e.has("st") && e.get("st").getAsString().equals("1")   // started by the user
                    && e.has("u") && e.get("u").getAsString().equals(String.valueOf(Users.user.id))
                    && e.has("sig") && e.has("did")) return true;
        }
        return false;
    }

    @Test
    public void liveChannelPlaybackIsReported() throws Exception {
        LiveTvJobTest.playFirstChannel();   // channel 101 picked on the home screen
        if (!AppHost.runUntil(() -> reported(101), 20000)) {
            StringBuilder sb = new StringBuilder();
            for (JsonObject e : backend.metricsEvents())
                if ("playback".equals(e.has("method") ? e.get("method").getAsString() : null)) sb.append(e).append('\n');
            throw new AssertionError("no playback event of channel 101:\n" + sb);
        }
    }
}
