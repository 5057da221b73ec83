package ag.a24h;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.models.system.Destination;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.SubscriptionsFragment;
import ag.system.ActivityManager;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import org.junit.Test;

/**
 * The older screens, opened as the code opens them. A "channel-last-aired" destination
 * starts PlayActivity with CATALOG, which shows the older programme guide with the backend's
 * channel categories and channels (channels/categories).
 */
public class LegacyScreensJobTest extends AppTest {
    @Test
    public void lastAiredDestinationOpensPlayerWithGuide() throws Exception {
        startApp(null);
        toHomeScreen(60000);
        new Destination(0, "channel-last-aired", 0).start(null);
        waitFor(PlayActivity.class, 10000);
        waitForText("All channels", 15000);   // the guide's category column
        waitForText("Demo One", 15000);       // the channels of the category picked
    }

    /** The debt and quick-pay pages (2, 3, 4) are for signed-in users: a guest is asked to sign in. */
    @Test
    public void subscriptionPageAsksGuestToSignIn() throws Exception {
        startApp(null);
        toHomeScreen(60000);
        // as DebtDialog.runSettings opens it
        Intent intent = new Intent(AppHost.current(), ActivityManager.settingsActivity);
        intent.putExtra("page", 2);
        AppHost.current().startActivityForResult(intent, 102);
        Settings2Activity settings = waitFor(Settings2Activity.class, 10000);
        waitForText("Sign in to watch this channel.", 5000);
        for (Fragment f : settings.getSupportFragmentManager().getFragments())
            assertTrue("the subscription page opened for a guest", !(f instanceof SubscriptionsFragment));
        AppHost.press("BACK");   // cancelling the prompt closes the page
        waitFor(MainActivity.class, 5000);
    }
}
