package ag.a24h._leanback.activities.fragments.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h._leanback.activities.HomeMenuJobTest;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.PreviewType;
import org.junit.Test;

/**
 * Job 10: a change on the General page stays: with Preview turned off there, the home screen no
 * longer plays the focused channel in its preview window.
 */
public class GeneralPreviewJobTest extends AppTest {
    @Test
    public void previewTurnedOffStopsTheHomePreview() throws Exception {
        HomeMenuJobTest.startToHome();
        assertTrue("the preview plays the first channel", AppHost.runUntil(() ->
                Stream.current != null && backend.streamChannelId(Stream.current.url) == 101, 20000));
        SettingsSteps.openSettings();
        SettingsSteps.key("DPAD_RIGHT");   // into the General page
        SettingsSteps.settingsItem("Preview", "DPAD_DOWN");
        // the page takes no item chosen within 100 ms of the one before (SettingsGeneralFragment.selectSettingsItem):
        // Preview is chosen again, well after the one above it
        SettingsSteps.key("DPAD_UP");
        AppHost.run(1000);
        SettingsSteps.key("DPAD_DOWN");
        assertTrue(AppHost.focusedShows("On"));
        AppHost.run(1000);   // its values come up beside it
        SettingsSteps.key("DPAD_RIGHT");   // into the values, on the current one
        assertTrue(AppHost.focusedShows("On"));
        SettingsSteps.key("DPAD_DOWN");
        assertTrue(AppHost.focusedShows("Off"));
        SettingsSteps.key("DPAD_CENTER");
        // the choice is handed on through a thread of its own: it is saved before Back closes the settings
        assertTrue("Preview turned off", AppHost.runUntil(() -> !PreviewType.current(), 5000));
        // back out of the settings to the home screen
        for (int i = 0; i < 6 && SettingsDialog.IsShow(); i++) SettingsSteps.key("BACK");
        assertFalse("the settings closed", SettingsDialog.IsShow());
        AppHost.run(1000);
        AppHost.navigate("DPAD_RIGHT");   // the next card, the second channel
        waitForOnAir(102, 10000);   // its programme shows ...
        AppHost.run(5000);   // (a preview starts a second after the card is chosen)
        // ... but its stream is not played
        assertFalse(Stream.current != null && backend.streamChannelId(Stream.current.url) == 102);
    }
}
