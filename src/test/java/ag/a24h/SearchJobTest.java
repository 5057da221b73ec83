package ag.a24h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;

/** Job 8: search from the main menu's search row set, typed on the on-screen keyboard. */
public class SearchJobTest extends AppTest {

    @Test
    public void typingOnTheKeyboardShowsTheBackendsMatchingTitles() throws Exception {
        ag.a24h._leanback.activities.HomeMenuJobTest.startToHome();
        SettingsJobTest.menu("Search");
        SettingsJobTest.key("DPAD_CENTER");
        waitForText("Type to search", 10000);
        for (String key : new String[]{"H", "I", "Q", "R", "Y", "Z"})
            assertTrue(key + " is off the screen", AppHost.onScreen(keyLabel(AppHost.top(), key)));
        waitForText("Winter Road", 10000);   // the top titles (search/suggest) before any text
        AppHost.run(1500);
        // keys left of the focus are avoided: Left on the keyboard opens the menu once results show
        for (char c : "DEEP".toCharArray()) type(String.valueOf(c));
        // rowsets/4?text=Deep: the film row holds the backend's one match, Deep Ocean (5005), as a poster card
        java.util.List<Long> found = new java.util.ArrayList<>();
        if (!AppHost.runUntil(() -> {
            found.clear();
            resultIds(AppHost.top(), found);
            return found.contains(5005L);
        }, 10000)) AppHost.screen("search result holds " + found);
        assertEquals(java.util.Collections.singletonList(5005L), found);
        assertFalse(AppHost.shows("Winter Road"));
    }

    /** The ids of the items in the result rows' cards, as the app's adapters hold them. */
    static void resultIds(View v, java.util.List<Long> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof androidx.leanback.widget.HorizontalGridView) {
            androidx.leanback.widget.HorizontalGridView grid = (androidx.leanback.widget.HorizontalGridView) v;
            for (int i = 0; i < grid.getChildCount(); i++) {
                Object holder = grid.getChildViewHolder(grid.getChildAt(i));
                Object item = holder instanceof androidx.leanback.widget.ItemBridgeAdapter.ViewHolder
                        ? ((androidx.leanback.widget.ItemBridgeAdapter.ViewHolder) holder).getItem() : null;
                long id = item instanceof ag.common.data.DataObjectAdapter.DataView
                        ? ((ag.common.data.DataObjectAdapter.DataView) item).object.getId() : -1;
                if (id > 0) out.add(id);   // the row's end filler (id 0, shown on a wide screen) is no result
            }
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) resultIds(g.getChildAt(i), out);
        }
    }

    /** Moves the focus over the on-screen keyboard with the D-pad to this key and presses it. */
    static void type(String label) {
        for (int i = 0; i < 30; i++) {
            View window = AppHost.top();
            TextView target = keyLabel(window, label);
            View focused = window.findFocus();
            if (target == null || focused == null) AppHost.screen("no key " + label);
            assertTrue("no key " + label, target != null && focused != null);
            Rect t = rect((View) target.getParent()), f = rect(focused);
            if (t.equals(f)) {
                SettingsJobTest.key("DPAD_CENTER");
                return;
            }
            if (t.top > f.bottom - 5) SettingsJobTest.key("DPAD_DOWN");
            else if (t.bottom < f.top + 5) SettingsJobTest.key("DPAD_UP");
            else if (t.left > f.left) SettingsJobTest.key("DPAD_RIGHT");
            else SettingsJobTest.key("DPAD_LEFT");
        }
        AppHost.screen("key " + label + " not reached");
        throw new AssertionError("could not reach the key " + label);
    }

    private static TextView keyLabel(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && v.getId() == ag.a24h.R.id.name && ((TextView) v).getText().toString().equalsIgnoreCase(label))
            return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = keyLabel(g.getChildAt(i), label);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static Rect rect(View v) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
    }
}
