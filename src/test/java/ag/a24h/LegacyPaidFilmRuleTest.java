package ag.a24h;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.HomeMenuJobTest;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.models.Video;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v5.archive.SingleActivity;
import org.junit.Test;

/**
 * The rule under the older video page: a film of a library outside the user's
 * subscription (not in users/self/videos) does not play; a guest is asked to sign in instead.
 */
public class LegacyPaidFilmRuleTest extends AppTest {
    @Test
    public void premiumFilmIsRefusedToAGuest() throws Exception {
        MainActivity main = HomeMenuJobTest.startToHome();
        Video.filters(null);
        assertTrue("video filters did not load", AppHost.runUntil(() -> Video.filter != null, 10000));
        main.showFilter(514);   // Thriller, under "Films"
        waitFor(BrowserFilterActivity.class, 10000);
        waitForText("Night Train", 15000);   // of the premium library
        AppHost.run(1000);
        AppHost.navigate("DPAD_RIGHT");
        AppHost.run(500);
        AppHost.press("DPAD_CENTER");
        waitFor(SingleActivity.class, 10000);
        waitForText("A passenger finds out that the train has no driver.", 10000);
        AppHost.run(500);
        AppHost.press("DPAD_CENTER");   // play
        waitForText("Sign in to watch this video.", 10000);
        AppHost.run(1000);
        assertFalse("the player opened", AppHost.current() instanceof VodActivity);
    }
}
