package ag.a24h;

import ag.a24h._leanback.activities.HomeMenuJobTest;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.search.SearchActivity;
import android.content.Intent;
import org.junit.Test;

/**
 * The older search screen, typed into from the remote's keyboard, lists the backend's
 * videos and programmes whose titles hold the text (search?text=).
 */
public class LegacySearchJobTest extends AppTest {
    @Test
    public void typedTextListsMatchingVideosAndProgrammes() throws Exception {
        MainActivity main = HomeMenuJobTest.startToHome();
        // as the older menu opens it
        main.startActivityForResult(new Intent(main, SearchActivity.class), 100);
        waitFor(SearchActivity.class, 10000);
        AppHost.run(1000);
        for (String key : new String[]{"N", "I", "G", "H", "T"}) {
            AppHost.press(key);
            AppHost.run(100);
        }
        waitForText("Night Train", 15000);   // a film
        waitForText("Late Night", 5000);     // a programme
    }
}
