package ag.a24h._leanback.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.R;
import ag.a24h.SettingsJobTest;
import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h.api.RowSets;
import ag.a24h.api.models.Stream;
import ag.a24h.api.v3.ChannelList;
import android.graphics.Rect;
import org.junit.Test;

/**
 * Job 4: the home screen. The server's row sets are its pages, chosen in the menu (Back).
 * (One app start per class: the app's static state lives as long as the test JVM.)
 */
public class HomeMenuJobTest extends AppTest {
    /** From the start through the first-time screens to the home's start page. */
    public static MainActivity startToHome() throws Exception {
        startApp(null);
        waitForText("Next", 30000);
        toHomeScreen(30000);
        waitForOnAir(101, 20000);   // the first channel's programme, in preview
        return (MainActivity) AppHost.current();
    }

    @Test
    public void menuSwitchesToAnotherRowSetPage() throws Exception {
        startToHome();
        waitForText("TV channels", 5000);   // a row of the start page
        AppHost.run(1000);
        AppHost.press("BACK");
        assertTrue("the menu opens", AppHost.runUntil(() -> BaseMainDialog.isShow, 5000));
        AppHost.run(500);
        Rect scrim = new Rect(), menu = new Rect();
        AppHost.top().findViewById(R.id.scrim).getGlobalVisibleRect(scrim);
        AppHost.top().findViewById(R.id.menu_item).getGlobalVisibleRect(menu);
        assertTrue("the scrim " + scrim + " lies behind the menu " + menu, scrim.contains(menu));
        // Home -> TV -> Cinema, until Cinema keeps the focus (the menu may still put it back on its page's item)
        assertTrue("Cinema focused in the menu", AppHost.runUntil(() -> {
            if (!AppHost.focusedShows("Cinema")) {
                SettingsJobTest.key("DPAD_DOWN");
                return false;
            }
            AppHost.run(500);
            return AppHost.focusedShows("Cinema");
        }, 10000));
        AppHost.press("DPAD_CENTER");
        waitForText("Films", 20000);   // the Cinema row set's first row
        waitForText("The Red Balloon", 10000);   // its first film, in the preview
        assertFalse(AppHost.shows("TV channels"));
        assertEquals("Cinema", RowSets.getCurrentRowSet().title);
        assertTrue(BaseActivity.getStackManager().getCurrentFragment() instanceof MainV3Fragment);
        assertFalse(BaseMainDialog.isShow);
    }
}
