package ag.a24h._leanback.system;

import ag.a24h._leanback.playback.utils.ScreenState;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps the screen (and the TV's screen saver) off while video plays full screen. The player
 * reports playing (on) and stopped (off); ScreenState and the activity lifecycle call update() when
 * full screen or the current activity changes.
 */
public class ScreenServer {
    private static final String TAG = ScreenServer.class.getSimpleName();
    private static boolean playing = false;

    public static void on() {
        playing = true;
        update();
    }

    public static void off() {
        playing = false;
        update();
    }

    /**
     * Applies the keep-screen-on flag to the current activity's window: set only while playing
     * full screen, cleared otherwise. Without a current activity nothing changes.
     */
    public static void update() {
        Activity activity = WinTools.CurrentActivity();
        if (activity == null)
            return;
        Window window = activity.getWindow();
        if (window == null)
            return;
        boolean keepOn = playing && ScreenState.isFullScreen();
        Log.i(TAG, "keepScreenOn: " + keepOn);
        if (keepOn)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
