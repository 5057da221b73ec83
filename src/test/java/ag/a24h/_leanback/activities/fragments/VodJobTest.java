package ag.a24h._leanback.activities.fragments;

import static ag.a24h._leanback.playback.epg.EpgJobTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.activities.MainActivity;
import java.util.ArrayList;
import java.util.List;
import ag.a24h.api.models.contents.Content;
import android.graphics.Rect;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 7: a film picked on a launcher opens its card with the similar films, and Play hands the
 * player the film's stream from the backend. A film of a library the user has not paid for is
 * refused with the pay dialog, and nothing is streamed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // texts measured as drawn
public class VodJobTest extends AppTest {

    @Test
    public void filmCardShowsSimilarAndPlayStreamsTheFilm() throws Exception {
        toCard(5001);   // seed: "The Red Balloon", a film of the free library
        waitForText("A boy finds a red balloon", 15000);   // the card, with the film's description
        waitForText("Similar", 15000);                     // its button for the similar films
        AppHost.run(1500);
        View top = AppHost.top();
        String overlap = AppHost.overlappingTexts(top);   // the card's texts, apart from its buttons and the preview behind
        if (overlap != null) AppHost.screen("with texts on each other");
        assertNull(overlap);
        Rect mark = new Rect(), button = new Rect();   // the focus mark on the focused button
        assertTrue(top.findViewById(ag.a24h.R.id.focus).getGlobalVisibleRect(mark) && top.findFocus().getGlobalVisibleRect(button));
        assertTrue("focus mark " + mark + " on the button " + button, mark.contains(button.centerX(), button.centerY()));
        List<Long> similar = new ArrayList<>();
        for (Content c : card().similar) similar.add(c.getId());
        assertTrue("similar: " + similar, similar.contains(5005L) && !similar.contains(5001L));   // Deep Ocean: the same library
        toPlayButton();
        AppHost.press("DPAD_CENTER");
        if (!AppHost.runUntil(() -> playing("vod") != null, 20000)) {
            AppHost.screen("without the film's stream");
            throw new AssertionError("no film stream given to the player");
        }
        assertEquals(5001, playing("vod").get("content_id").getAsLong());
    }

    @Test
    public void paidFilmIsRefusedWithPayDialog() throws Exception {
        toCard(5004);   // seed: "Last Summer", a film of the premium library; a guest has only the free packet
        waitForText("A family spends its last summer", 15000);
        toPlayButton();
        AppHost.press("DPAD_CENTER");
        // the pay dialog, with its offers, in front of the card
        if (!AppHost.runUntil(() -> {
            List<android.view.View> w = AppHost.windows();
            return w.size() > 1 && w.get(w.size() - 1).findViewById(ag.a24h.R.id.pay_list_fragment) != null;
        }, 15000)) {
            AppHost.screen("without the pay dialog");
            throw new AssertionError("no pay dialog");
        }
        AppHost.run(2000);
        assertNull("no film stream handed out", playing("vod"));
    }

    /**
     * From the start, as a guest, with the link of a launcher's film card (the start page's rows do
     * not take the remote's focus under the test host), to the film's card.
     */
    private static void toCard(long contentId) throws Exception {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        startApp("a24h://ag.tv.a24h/content/" + contentId + "/open");
        // the first-time screens come only on the first start of the device
        toHomeScreen(60000);
    }

    /**
     * Up the card's buttons to the first, the play button, once the user's state of the film has
     * come (the card opens on the trailer button while the trailer plays in its preview).
     */
    private static void toPlayButton() {
        assertTrue("the film's state for the user", AppHost.runUntil(() -> card().contentMetadata != null, 15000));
        AppHost.run(1500);
        for (int i = 0; i < 4 && card().buttonsList.getVerticalGridView().getSelectedPosition() > 0; i++) {
            AppHost.press("DPAD_UP");
            AppHost.run(500);
        }
        assertEquals(0, card().buttonsList.getVerticalGridView().getSelectedPosition());
    }

    /** The film card in front. */
    private static ContentFragment card() {
        for (Fragment f : ((FragmentActivity) AppHost.current()).getSupportFragmentManager().getFragments())
            if (f instanceof ContentFragment) return (ContentFragment) f;
        return null;
    }
}
