package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.HomeMenuJobTest;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Job 10: the settings hub from the main menu (texts measured as drawn: native graphics). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobTest extends AppTest {

    /** A D-pad or digit key as the platform delivers it, then a moment for the app. */
    public static void key(String name) {
        AppHost.navigate(name);
        AppHost.run(300);
    }

    /** The main menu (Left on home), then Down until the item with this text has the focus. */
    public static void menu(String item) {
        key("DPAD_LEFT");
        waitForText("Settings", 5000);
        AppHost.run(1000);
        for (int i = 0; i < 10 && !AppHost.focusedShows(item); i++) key("DPAD_DOWN");
        if (!AppHost.focusedShows(item)) {
            AppHost.screen("menu without focus on " + item);
            throw new AssertionError("menu item " + item + " not reached");
        }
    }

    @Test
    public void settingsFromTheMenuShowTheirPages() throws Exception {
        HomeMenuJobTest.startToHome();
        menu("Settings");
        key("DPAD_CENTER");
        waitForText("General", 10000);   // Settings3Fragment's menu in the SettingsDialog
        assertTrue("an item's second line is cut", AppHost.showsWhole(AppHost.findText(AppHost.top(), "Player, stream, time zone")));
        assertTrue(AppHost.shows("Restrictions"));
        waitForText("Display format", 10000);   // the general page beside it
        AppHost.run(1200);
        bandOnFocusedRow(R.id.settings_focus, "General");
        key("DPAD_DOWN");
        AppHost.run(500);
        bandOnFocusedRow(R.id.settings_focus, "Subscriptions");
        key("DPAD_UP");
        waitForText("Display format", 10000);
        AppHost.run(500);
        key("DPAD_RIGHT");   // into the general page
        AppHost.run(500);
        key("DPAD_DOWN");
        AppHost.run(500);
        bandOnFocusedRow(R.id.general_focus, "Autoplay");
        assertNull(AppHost.overlappingTexts(AppHost.top()));
    }

    /** The band is shown over the focused row, which holds this text; the rows' left edges line up. */
    private static void bandOnFocusedRow(int bandId, String text) {
        View window = AppHost.top();
        View row = window.findFocus();
        assertTrue("focus not on " + text, AppHost.focusedShows(text));
        View band = window.findViewById(bandId);
        int[] r = new int[2], b = new int[2];
        row.getLocationOnScreen(r);
        band.getLocationOnScreen(b);
        assertTrue("band not shown", band.isShown() && band.getAlpha() > 0);
        assertTrue("band at y=" + b[1] + ", " + text + " at y=" + r[1], Math.abs(b[1] - r[1]) <= 2);
        ViewGroup grid = (ViewGroup) row.getParent();
        for (int i = 0; i < grid.getChildCount(); i++)
            assertEquals("row left edges", row.getLeft(), grid.getChildAt(i).getLeft());
    }
}
