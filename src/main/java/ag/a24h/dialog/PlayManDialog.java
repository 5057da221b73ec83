package ag.a24h.dialog;

import ag.a24h._leanback.playback.dialog.LearningScreenDialog;
import ag.a24h.common.EventsHandler;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Handler;
import android.view.KeyEvent;

/**
 * Hint screen of the legacy player (PlayActivity.playUrl): how to open the programme guide. It is
 * the learning screen of the current player, except that Up hands the guide to PlayActivity
 * through "showEPG_UP", which also stores that the hint is no longer needed.
 */
public class PlayManDialog extends LearningScreenDialog {

    public PlayManDialog(EventsHandler activity) {
        super(activity);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if ("learning".equals(Metrics.getCurrentPage()))
                Metrics.event("press_up");
            dismiss();
            // After the 500 ms fade of dismiss(), as the learning screen does.
            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("showEPG_UP", 0), 600);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
