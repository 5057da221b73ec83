package ag.a24h;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.HomeMenuJobTest;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.models.Video;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v5.archive.SingleActivity;
import com.google.gson.JsonObject;
import org.junit.Test;

/**
 * A video filter (videos/filters, as the older menu loads them) opens the filter screen
 * listing the backend's videos that it selects (videos?filters=); a film picked there opens its
 * page (videos/{id}), whose play button gives the older player the film's stream
 * (videos/{id}/episodes/{id}/stream).
 */
public class LegacyVideoFilterJobTest extends AppTest {
    @Test
    public void videoFilterListsVideosAndOpensOne() throws Exception {
        MainActivity main = HomeMenuJobTest.startToHome();
        Video.filters(null);
        assertTrue("video filters did not load", AppHost.runUntil(() -> Video.filter != null, 10000));
        main.showFilter(511);   // Drama, under "Films"
        waitFor(BrowserFilterActivity.class, 10000);
        waitForText("Winter Road", 15000);   // the first drama film
        waitForText("Last Summer", 5000);
        AppHost.run(1000);
        AppHost.navigate("DPAD_RIGHT");
        AppHost.run(500);
        AppHost.press("DPAD_CENTER");
        waitFor(SingleActivity.class, 10000);
        waitForText("Two friends drive across the country in winter.", 10000);
        AppHost.run(500);
        AppHost.press("DPAD_CENTER");   // play
        waitFor(VodActivity.class, 10000);
        assertTrue("the player was not given the film's stream", AppHost.runUntil(() -> {
            JsonObject s = LegacySeriesJobTest.playing();
            return s != null && "vod".equals(s.get("kind").getAsString()) && s.get("content_id").getAsLong() == 5002;
        }, 15000));
    }
}
