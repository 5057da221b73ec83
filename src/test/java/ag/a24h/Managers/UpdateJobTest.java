package ag.a24h.Managers;

import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.SelfUpdateActivity;
import ag.a24h._leanback.activities.MainActivity;
import android.app.Activity;
import android.content.Intent;
import org.junit.Test;

/** Job: a newer version published at the backend makes the app offer the update. */
public class UpdateJobTest extends AppTest {

    private static MainActivity home() throws Exception {
        startApp(null);
        // through the first-time screens, as a guest, to the home screen
        toHomeScreen(60000);
        return (MainActivity) AppHost.current();
    }

    @Test
    public void newerVersionAtTheBackendIsOffered() throws Exception {
        backend.setAppVersion(1001);   // the app is version 1000 (R.integer.ver)
        Activity home = home();
        // the settings' "update" item opens the self-update screen
        AppHost.launch(new Intent(home, SelfUpdateActivity.class), home, -1);
        waitForText("A new version 1001 is available", 30000);
    }
}
