package ag.a24h;

import static org.junit.Assert.assertTrue;

import ag.a24h._leanback.activities.MainActivity;
import ag.a24h.api.models.system.Destination;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;

/**
 * In the older programme guide (PlayActivity CATALOG), the programme under the cursor
 * in a channel's schedule is shown with the backend's details of that programme (programs/{id}).
 */
public class LegacyGuideJobTest extends AppTest {
    @Test
    public void guideShowsTheProgrammeUnderTheCursor() throws Exception {
        startApp(null);
        toHomeScreen(60000);
        new Destination(0, "channel-last-aired", 0).start(null);
        waitFor(PlayActivity.class, 10000);
        waitForText("Demo One", 15000);
        AppHost.run(1000);
        String onAir = backend.onAirTitle(101);   // the cursor stays on it if the next one begins meanwhile
        AppHost.navigate("DPAD_RIGHT");   // into the channel's schedule, on the programme on air
        if (!AppHost.runUntil(() -> {
            for (View w : AppHost.windows())
                if (showsName(w, onAir) || showsName(w, backend.onAirTitle(101))) return true;
            return false;
        }, 10000)) {
            AppHost.screen("without the details of \"" + backend.onAirTitle(101) + "\"");
            throw new AssertionError("the programme's details did not show");
        }
    }

    /** Whether the details panel's name (epgName) shows this title. */
    private static boolean showsName(View v, String title) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v.getId() == R.id.epgName && v instanceof TextView) return title.equals(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (showsName(((ViewGroup) v).getChildAt(i), title)) return true;
        return false;
    }
}
