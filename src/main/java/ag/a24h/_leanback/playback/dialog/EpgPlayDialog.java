/*
 * Shows a full-screen, transparent dialog whose content frame slides down from above and fades in
 * when opened, and slides up and fades out before it closes. show(state, channel) uses an instant
 * path for state 1 (no window animation, frame placed at once) and an animated path for any other
 * state. Either path then posts an action that asks for the program guide content. dismiss() plays
 * the exit animation and posts the real close 200 ms later on dismissHandler. show() clears that
 * handler, so reopening quickly cancels a pending close. dismissQuick() closes at once and does
 * not send the "epg_will_hide" event.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class EpgPlayDialog extends EventDialog {

    private final static String TAG = EpgPlayDialog.class.getSimpleName ();
    protected FrameLayout EpgFragmentContent;
    /**
     * Static, so it is shared by every instance: show() sets it true and both close paths set it
     * false.
     */
    public static boolean isShow = false;
    /**
     * Holds the last state passed to show(); 1 means the instant, unanimated open.
     */
    public long showValue = 0;
    /**
     * Set true only by dismissQuick() and reset to false by the animated dismiss().
     */
    public boolean isQuickHide = false;
    /**
     * Holds only the delayed super.dismiss() posted by dismiss(), so show() can cancel it without
     * touching other handlers.
     */
    private final Handler dismissHandler = new Handler ();

    public EpgPlayDialog (EventsHandler context) {
        super (context, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.dialog_epg_play);
        Log.i (TAG, "EpgPlayDialog");

        Window  w = getWindow ();
        if (w != null) {
            w.setLayout (ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            w.setBackgroundDrawableResource (R.color.transparent);
            w.setWindowAnimations (R.style.EpgDialogTheme2);
        }

        EpgFragmentContent = findViewById (R.id.EpgFragment);
        // Parks the frame above its resting place and invisible, so the first animated show slides
        // it down; the close paths park it at -scaleVal(520) instead.
        EpgFragmentContent.setTranslationY (GlobalVar.scaleVal (GlobalVar.scaleVal (-720)));
        EpgFragmentContent.setAlpha (0f);
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        boolean hendled = false;

        if (event.getAction () == KeyEvent.ACTION_DOWN) {
            Log.i (TAG, "keyCode:" + event.getKeyCode ());
            // Back is acted on only on key down, so the matching key up does not fire it again;
            // Dialog.cancel() ends in dismiss(), so Back runs the animated close.
            if (GlobalVar.isBack(event)) {
                cancel ();
                hendled = true;
            }
        }

        // Every other key, and every key up, goes to the base dispatcher, and its answer is
        // returned; a handled Back always returns true.
        if (!hendled) {
            if (!super.dispatchKeyEvent (event))
                return false;
        }
        return true;
    }

    public void show(long state, long channel) {
        // Without this, a close posted by a recent dismiss() would shut the dialog 200 ms after it
        // was reopened.
        dismissHandler.removeCallbacksAndMessages (null);
        isShow = true;
        showValue = state;
        Log.i (TAG, "show: " + state);

        Window w = this.getWindow ();
        if (w != null) {
            // The window animation is set before super.show() so that it applies to this opening;
            // state 1 opens with no window animation.
            w.getAttributes ().windowAnimations = (state == 1) ? 0 : R.style.EpgDialogTheme2;
        }

        // The page is recorded only on animated opens, and only when it is not already the current
        // page, so reopening does not log it twice.
        if (state != 1 && !"play_epg".equals (Metrics.getCurrentPage ())) {
            Metrics.pageIndex ("play_epg");
        }
        super.show ();

        if (state == 1) {
            // Stops any exit animation still running before the frame is snapped to its final
            // position and full opacity.
            EpgFragmentContent.animate ().cancel ();
            EpgFragmentContent.setTranslationY (0);
            EpgFragmentContent.setAlpha (1f);
            // Channel 0 asks for the plain guide with the state; any other value asks for the
            // category guide with that channel id. Both are posted with zero delay, so they run
            // after show() returns.
            if (channel == 0)
                new Handler ().postDelayed (() -> action ("show_epg_dlg", state), 0);
            else
                new Handler ().postDelayed (() -> action ("show_epg_category_dlg", channel), 0);
        } else {
            // On the animated path the action runs 50 ms after opening, while the 200 ms slide-in
            // is still playing.
            new Handler ().postDelayed (() -> action ("show_epg_dlg", state), 50);
            EpgFragmentContent.animate ().translationY (0f).alpha (1f).setDuration (200).start ();
        }
    }

    public void dismissQuick() {
        isShow = false;
        isQuickHide = true;

        // Closes right away, then resets the frame to its hidden offset so the next animated show
        // starts from above.
        super.dismiss ();
        Log.i (TAG, "dismissQuick");
        EpgFragmentContent.setAlpha (0f);
        EpgFragmentContent.setTranslationY (-GlobalVar.scaleVal (520));
    }

    @Override
    public void dismiss() {
        isShow = false;
        // Listeners hear "epg_will_hide" before the exit animation starts.
        action ("epg_will_hide", 0);
        Log.i (TAG, "dismiss");
        isQuickHide = false;
        // The close is animated and posted only when the frame exists, which is once onCreate has
        // run.
        if (EpgFragmentContent != null ) {
            EpgFragmentContent.animate ().alpha (0f).translationY (-GlobalVar.scaleVal (520)).setDuration (200).start ();
            // The 200 ms delay matches the fade-out length, so the window closes only after the
            // frame has disappeared.
            dismissHandler.postDelayed (() -> super.dismiss (), 200);
        }
    }
}
