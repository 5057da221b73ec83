package ag.a24h;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.HomeMenuJobTest;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.home.HomeActivity;
import android.content.Intent;
import org.junit.Test;

/**
 * The older home screen lists the rows of the backend's main filters (filters), each
 * filled from the backend: the channels for the user (users/self/channels/recommended) and the
 * videos of a library filter (filters/{id}).
 */
public class LegacyHomeJobTest extends AppTest {
    @Test
    public void homeListsTheBackendsFilterRows() throws Exception {
        MainActivity main = HomeMenuJobTest.startToHome();
        // as Settings2Activity opens it
        main.startActivityForResult(new Intent(main, HomeActivity.class), 100);
        waitFor(HomeActivity.class, 10000);
        waitForText("Channels for you", 15000);
        waitForText("Demo News 24", 15000);
        AppHost.run(1000);
        // the library row is below the two lines of channels: down to it
        assertTrue("the library row did not come up", AppHost.runUntil(() -> {
            if (AppHost.shows("Free cinema")) return true;
            AppHost.navigate("DPAD_DOWN");
            return false;
        }, 10000));
        waitForText("Winter Road", 10000);   // a film of the free library
    }
}
