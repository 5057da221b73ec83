package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.HomeMenuJobTest;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.models.Video;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v4.vod.VodPlayerBase;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.widgets.AtvBrowserFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import org.junit.Test;

/**
 * A series picked on the filter screen opens the page of a video with several episodes,
 * which lists the backend's episodes of the series by season (videos/{id}); an episode picked
 * there plays its stream (videos/{id}/episodes/{id}/stream).
 */
public class LegacySeriesJobTest extends AppTest {
    /** The seed's first episode of Little Robots: (series * 100 + season) * 1000 + episode. */
    private static final long FIRST_EPISODE = (5102 * 100 + 1) * 1000 + 1;

    @Test
    public void seriesPageListsItsEpisodesAndPlaysOne() throws Exception {
        MainActivity main = HomeMenuJobTest.startToHome();
        Video.filters(null);
        assertTrue("video filters did not load", AppHost.runUntil(() -> Video.filter != null, 10000));
        main.showFilter(522);   // Animation, under "Series"
        BrowserFilterActivity filters = waitFor(BrowserFilterActivity.class, 10000);
        waitForText("Little Robots", 15000);
        AppHost.run(1000);
        // the sub filter opens inside its parent, Series (rows Drama and Animation), on its own row
        AtvBrowserFragment browser = null;
        for (Fragment f : filters.getSupportFragmentManager().getFragments())
            if (f instanceof AtvBrowserFragment) browser = (AtvBrowserFragment) f;
        assertEquals(2, browser.getAdapter().size());
        assertEquals(1, browser.getSelectedPosition());
        AppHost.navigate("DPAD_RIGHT");
        AppHost.run(500);
        AppHost.press("DPAD_CENTER");
        waitFor(MultiActivity.class, 10000);
        waitForText("The Garden", 10000);   // season 1, episode 1
        waitForText("Rain", 5000);
        AppHost.run(1000);
        AppHost.press("DPAD_CENTER");
        waitFor(VodActivity.class, 10000);
        assertTrue("the player was not given the episode's stream", AppHost.runUntil(() -> {
            JsonObject s = playing();
            return s != null && "vod".equals(s.get("kind").getAsString()) && s.get("content_id").getAsLong() == FIRST_EPISODE;
        }, 15000));
    }

    /** What the older player plays, as the backend handed it out. */
    static JsonObject playing() {
        for (Fragment f : ((FragmentActivity) AppHost.current()).getSupportFragmentManager().getFragments()) {
            if (!(f instanceof VodPlayerBase)) continue;
            try {
                Field field = VodPlayerBase.class.getDeclaredField("stream");
                field.setAccessible(true);
                Video.Episode.Stream stream = (Video.Episode.Stream) field.get(f);
                return stream == null ? null : backend.streamOf(stream.hls);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
