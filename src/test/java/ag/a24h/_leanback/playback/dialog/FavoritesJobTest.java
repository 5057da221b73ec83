package ag.a24h._leanback.playback.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.playback.LiveTvJobTest;
import ag.a24h.api.v3.ChannelList;
import android.view.View;
import org.junit.Test;

/** Job: favourites. The playing channel is added to and removed from the favourites from the OSD. */
public class FavoritesJobTest extends AppTest {

    /** The resource name of the focused view, "" when none has focus. */
    private static String focusedId() {
        View v = AppHost.current() == null ? null : AppHost.current().getCurrentFocus();
        if (v == null || v.getId() == View.NO_ID) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Opens the OSD and moves along its buttons to the favourite one, then opens FavoriteDialog. */
    private static void openFavoriteDialog() {
        // the OSD: ControlsFragment with PlayerButtonsFragment, play/pause focused; a user presses again
        // when a press went to the player's other parts first
        for (int i = 0; i < 3 && !("pause_button".equals(focusedId()) || "add".equals(focusedId())); i++) {
            AppHost.press("DPAD_CENTER");
            AppHost.runUntil(() -> "pause_button".equals(focusedId()) || "add".equals(focusedId()), 3000);
        }
        for (int i = 0; i < 3 && !"add".equals(focusedId()); i++) {
            AppHost.navigate("DPAD_RIGHT");
            AppHost.run(300);
        }
        if (!"add".equals(focusedId())) AppHost.screen("OSD without the favourite button focused");
        assertTrue("favourite button focused", "add".equals(focusedId()));
        AppHost.press("DPAD_CENTER");
        if (!AppHost.runUntil(() -> LiveTvJobTest.shownDialog() instanceof FavoriteDialog, 5000)) {
            AppHost.screen("without FavoriteDialog");
            throw new AssertionError("FavoriteDialog did not open");
        }
        AppHost.run(1000);
    }
    @Test
    public void channelAddedFromOsdReachesBackendAndList() throws Exception {
        LiveTvJobTest.playFirstChannel();
        openFavoriteDialog();
        assertTrue(AppHost.shows("Add to favorites"));
        AppHost.press("DPAD_CENTER");   // "Channel" in the add panel
        if (!AppHost.runUntil(() -> backend.favouriteChannelIds().contains(101L), 10000)) {
            AppHost.screen("favourite not added");
            throw new AssertionError("channel 101 did not reach the backend's favourites");
        }
        assertTrue(AppHost.runUntil(() -> ChannelList.getCurrent().isFav(), 5000));   // the app's list has it

        // and from the remove panel it goes again
        AppHost.press("BACK");
        AppHost.run(1000);
        if (LiveTvJobTest.shownDialog() instanceof FavoriteDialog) AppHost.press("BACK");
        AppHost.run(1000);
        openFavoriteDialog();
        AppHost.navigate("DPAD_RIGHT");   // the add panel, with the programme on air, has the focus
        AppHost.run(500);
        AppHost.press("DPAD_CENTER");   // "Channel" now in the remove panel
        assertTrue(AppHost.runUntil(() -> !backend.favouriteChannelIds().contains(101L), 10000));
        assertFalse(backend.favouriteChannelIds().contains(101L));
    }
}
