package ag.a24h._leanback.playback;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.a24h.api.models.settings.TimeOut;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.util.Log;

/**
 * Sleep timer of the player. Any key press clears it; the player calls update() on every progress
 * tick. With a timeout of N hours set (TimeOut, 0 = never), the last three minutes show a countdown
 * message, and at N hours without a key press playback is paused and the user is asked whether they
 * are still watching.
 */
public class TimeoutControl {
    private static final String TAG = TimeoutControl.class.getSimpleName();
    /**
     * The countdown message is shown this long before the timeout.
     */
    private static final long WARNING = 3 * 60 * 1000;

    /**
     * Time of the last key press, shared by all players.
     */
    private static long idleStart = System.currentTimeMillis();
    private static boolean warningShown = false;
    /**
     * Set while the pause dialog is open, so a timeout pauses once per idle period.
     */
    private static boolean paused = false;

    /**
     * A key was pressed: the idle time starts again and a countdown message is hidden. The keys
     * of the pause dialog do not come here; the dialog resumes by itself.
     */
    public static void clearTimeout() {
        idleStart = System.currentTimeMillis();
        paused = false;
        if (warningShown) {
            warningShown = false;
            if (GlobalVar.GlobalVars() != null)
                GlobalVar.GlobalVars().hideError(4);
        }
    }

    public void update() {
        int hours = TimeOut.current();
        if (hours <= 0 || paused)
            return;
        long timeout = hours * 60L * 60L * 1000L;
        long idle = System.currentTimeMillis() - idleStart;

        if (idle > timeout - WARNING && idle <= timeout) {
            // Seconds left before the pause, e.g. 90 with a minute and a half to go.
            long left = Math.round((timeout - idle) / 1000f);
            if (left > 0) {
                warningShown = true;
                GlobalVar.GlobalVars().info(new Message(WinTools.getContext().getString(
                        R.string.settings_video_timeout_message_lost, GlobalVar.decline(left, "sec2"))), 4);
            }
        }

        if (idle > timeout) {
            paused = true;
            if (warningShown) {
                warningShown = false;
                GlobalVar.GlobalVars().hideError(4);
            }
            Log.i(TAG, "timeout: " + hours + "h");
            GlobalVar.GlobalVars().action("player_pause", 0L);
            if (WinTools.getActivity() == null)
                return;
            String page = Metrics.getCurrentPage();
            Metrics.pageIndex("confirm_pause");
            BaseDialog.alert(WinTools.getString(R.string.settings_video_timeout_title),
                    WinTools.getString(R.string.settings_video_timeout_message),
                    WinTools.getString(R.string.settings_video_timeout_button),
                    BaseDialog.ConfirmOkAction(() -> {
                        // Any way out of the dialog resumes playback and starts a new idle period.
                        paused = false;
                        idleStart = System.currentTimeMillis();
                        Metrics.event("confirm_pause_resume");
                        GlobalVar.GlobalVars().action("player_play", 0L);
                        if (page != null)
                            Metrics.back(page);
                    })).show();
        }
    }
}
