package ag.a24h._leanback.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.AppHost;
import ag.a24h.AppTest;
import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.playback.dialog.LearningScreenDialog;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerExo;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Language;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.service.PlaybackOptions;
import android.app.Activity;
import android.app.Dialog;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job: live TV. A channel picked on the home screen plays the backend's stream; a digit switches channel. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // texts measured as drawn
public class LiveTvJobTest extends AppTest {

    /** From the start, as a guest, to the home screen with the first channel in preview. */
    public static void toHome() throws Exception {
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        startApp(null);
        // the first-time screens come only on the first start of the device
        toHomeScreen(60000);
        waitForOnAir(101, 20000);
    }

    /** The address the app gave ExoPlayer in PlayerExo, null when no ExoPlayer plays. */
    public static String playerUri() {
        PlayerSelector selector = PlayerSelector.getPlayerSelector();
        PlayerBase holder = selector == null ? null : selector.getVideoHolder();
        if (!(holder instanceof PlayerExo)) return null;
        try {
            Field f = PlayerExo.class.getDeclaredField("player");
            f.setAccessible(true);
            ExoPlayer player = (ExoPlayer) f.get(holder);
            MediaItem item = player == null ? null : player.getCurrentMediaItem();
            return item == null || item.localConfiguration == null ? null : item.localConfiguration.uri.toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs until ExoPlayer is given one of the backend's live addresses of this channel; returns it. */
    public static String waitForChannelStream(long channelId, long millis) {
        String[] seen = {null};
        boolean ok = AppHost.runUntil(() -> {
            String uri = playerUri();
            List<String> urls = backend.liveStreamUrls(channelId);
            if (uri != null && urls.contains(uri)) {
                seen[0] = uri;
                return true;
            }
            return false;
        }, millis);
        if (!ok) {
            AppHost.screen("without the stream of channel " + channelId + "; player has " + playerUri()
                    + ", backend gave " + backend.liveStreamUrls(channelId));
            throw new AssertionError("channel " + channelId + " did not reach the player; it has " + playerUri()
                    + ", dialogs shown " + shownDialogs() + ", keys blocked " + (AppHost.current() instanceof EventsActivity
                    && ((EventsActivity) AppHost.current()).getIsBlocked()));
        }
        return seen[0];
    }

    /** From the start to channel 1 picked on the home screen and playing full screen. */
    public static void playFirstChannel() throws Exception {
        toHome();
        playFocusedChannel();
    }

    /** OK on home's focused card, channel 1, "Demo One", free: it plays full screen. */
    public static void playFocusedChannel() {
        AppHost.press("DPAD_CENTER");
        waitForChannelStream(101, 20000);
        assertTrue(AppHost.runUntil(ScreenState::isFullScreen, 5000));
        // RestartPlaybackFragment's "Restart" prompt takes the keys for its first seconds; then it goes
        assertTrue(AppHost.runUntil(() -> !AppHost.shows("Restart"), 10000));
        // the player's help screen comes over some first playbacks (LearningScreenDialog's random
        // draw) and takes the keys: the user closes it
        if (AppHost.runUntil(() -> shownDialogs().contains(LearningScreenDialog.class.getSimpleName()), 1000)) {
            AppHost.press("BACK");
            AppHost.run(1000);
        }
    }

    /** Types a channel number on the remote. */
    public static void typeNumber(String digits) {
        for (char c : digits.toCharArray()) AppHost.press(String.valueOf(c));
    }

    /** The classes of the dialogs on screen now. */
    public static List<String> shownDialogs() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.add(d.getClass().getSimpleName());
        return out;
    }

    /** The dialog on screen now, null when none. */
    public static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** A free channel picked on the home screen plays the backend's stream full screen. */
    @Test
    public void channelPickedOnHomePlaysBackendStream() throws Exception {
        playFirstChannel();
        String uri = playerUri();
        assertTrue(uri, uri.startsWith(backend.baseUrl() + "hls/"));
        assertTrue(backend.liveStreamUrls(101).contains(uri));
        assertEquals(101, ChannelList.getCurrent().getId());
        assertTrue(AppHost.shows(backend.onAirTitle(101)));   // the programme on air, in the OSD
        // full screen: the home's preview and menu and the seek bar's cards are not over the picture
        Activity home = AppHost.current();
        assertFalse(home.findViewById(R.id.content_view).isShown());
        assertFalse(home.findViewById(R.id.MenuFragment).isShown());
        assertFalse(home.findViewById(R.id.screen_shorts).isShown());
        AppHost.press("DPAD_CENTER");   // the controls, with the programme on air
        AppHost.run(1500);
        assertNull(AppHost.overlappingTexts(AppHost.top()));
        assertTrue(AppHost.showsWhole(AppHost.findText(AppHost.top(), backend.onAirTitle(101))));
        assertFalse(home.findViewById(R.id.content_view).isShown());
        // the stream's audio tracks: the viewer's first audio language (as the settings show it) comes first
        String first = Language.getAudio(1).key;
        ArrayList<Track> tracks = PlaybackOptions.getAudioTracks();
        tracks.clear();
        for (String lang : new String[]{"xxx", first, "yyy"})
            tracks.add(new Track(tracks.size() + 1, lang, 1, tracks.size(), 0, lang, C.TRACK_TYPE_AUDIO, null));
        PlaybackOptions.prepareAudioTracks();
        assertEquals(first, tracks.get(0).lang);
    }

    /** Errors repeated on one channel are counted: each retry waits longer, and the sixth is no longer new. */
    @Test
    public void repeatedErrorsOnOneChannelBackOff() {
        ChannelList.setCurrent(new ChannelList(102, "before"));
        PlaybackErrorCounter.isNewError();
        ChannelList.setCurrent(new ChannelList(101, "failing"));
        assertTrue(PlaybackErrorCounter.isNewError());   // the first error on the channel
        assertEquals(30000L, PlaybackErrorCounter.nextStart());
        for (int n = 1; n <= 4; n++) {
            assertTrue(PlaybackErrorCounter.isNewError());
            assertEquals(60000L * n, PlaybackErrorCounter.nextStart());
        }
        assertFalse(PlaybackErrorCounter.isNewError());
    }
}
