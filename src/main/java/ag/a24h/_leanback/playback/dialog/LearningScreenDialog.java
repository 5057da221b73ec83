/*
 * Shows a one-time hint dialog over live playback and closes it on a key press or an event.
 * start() opens it only when playback is live, the learning_screen resource flag is on, no
 * instance is already open and the "save_show_epg" preference is false, and then only on roughly
 * 30% of calls. A static field holds the open instance and the dismiss listener clears it, so
 * repeated start() calls cannot stack dialogs. D-pad up also stores the preference and requests
 * the EPG; enter and back only close. Closing fades the main view for 500 ms unless the quick flag
 * is set, then sends "focus_play".
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class LearningScreenDialog extends EventDialog {

    static private final String TAG = "LearningScreenDialog";
    /**
     * The one open dialog; it is set before the delayed show() runs and reset to null by the
     * dismiss listener.
     */
    static LearningScreenDialog learningScreenDialog = null;
    /**
     * Default for the "save_show_epg" preference when none is stored; D-pad up sets it to true,
     * which blocks start() for the rest of the process.
     */
    static boolean showEpgLocal = false;

    public LearningScreenDialog(EventsHandler eventsHandler) {
        super(eventsHandler, R.style.main_menu_dialog);
    }

    /**
     * When true, dismiss() skips the 500 ms fade and closes at once.
     */
    boolean quick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_learning_screen);

        init();
        Metrics.pageIndex("learning");

        initWindow();
        findViewById(R.id.image).animate().alpha(1f).setDuration(1000).start();
        findViewById(R.id.footer).animate().translationY(0).setDuration(500).start();
        findViewById(R.id.sub_title).animate().alpha(1f).setDuration(500).start();

    }


    @Override
    protected void onEvent(String event, long param, Intent data) {
        super.onEvent(event, param, data);
        switch (event) {
            // Switching to any non-live object closes the dialog without the fade.
            case "playback_object_type":

                if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live)
                {
                    quick = true;
                    dismiss();
                }

                break;

            case "hide_epg_quick":

                quick = true;
                dismiss();

                break;


        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Boolean consume = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                if ("learning".equals(Metrics.getCurrentPage()))
                    Metrics.event("press_up");
                consume = true;
                LearningScreenDialog.showEpgLocal = true;
                GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", true);
                // The 600 ms delay is longer than the 500 ms fade in dismiss(), so the EPG request
                // is sent after the dialog has finished closing.
                new Handler().postDelayed(() -> {
                    GlobalVar.GlobalVars().action("show_epg_main", 0);
                }, 600);
                dismiss();
            }

            if (GlobalVar.isEnter(event)) {
                if ("learning".equals(Metrics.getCurrentPage()))Metrics.event("press_enter");
                consume = true;
                dismiss();
            }

            if (GlobalVar.isBack(event)) {
                if ("learning".equals(Metrics.getCurrentPage()))Metrics.event("press_back");
                consume = true;
                dismiss();
            }

        }

        // Keys the dialog did not handle, and all key-up events, go to the base dialog.
        return consume || super.dispatchKeyEvent(event);
    }

    public static void start() {

        if ((PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live)
            && WinTools.getContext().getResources().getBoolean(R.bool.learning_screen))
        {
            Boolean save = GlobalVar.GlobalVars().getPrefBoolean("save_show_epg", LearningScreenDialog.showEpgLocal);
            // Math.random()*100 falls in [0, 100), so for example 0.25 gives 25 and shows the
            // dialog, while 0.4 gives 40 and does not.
            if ((learningScreenDialog == null) && !save && (Math.random()*100 < 30)){
                if (WinTools.CurrentActivity() != null) {
                    learningScreenDialog = new LearningScreenDialog(WinTools.getActivity());
                    learningScreenDialog.setOnDismissListener(dialog -> {
                        learningScreenDialog = null;
                    });
                    // The field is already assigned during this 50 ms wait, so a second start() in
                    // that window finds it non-null and returns.
                    new Handler().postDelayed(() -> {
                        learningScreenDialog.show();

                    }, 50);
                    //скроем заголовок еще перед тем как начнется плавное появление окна
                    GlobalVar.GlobalVars().action("hide_controls_quick", 0);
                }
            }
        }

    }

    /**
     * Sends "focus_play" before the base dismiss, on both the quick path and the faded path.
     */
    public void superDismiss(){
        GlobalVar.GlobalVars().action("focus_play", 0);
        super.dismiss();
    }

    @Override
    public void dismiss() {

        if (quick){
            superDismiss();
        }
        else
        {
            findViewById(R.id.main).animate().alpha(0).setDuration(500).start();
            // Runs the real dismiss once the 500 ms fade has finished.
            new Handler().postDelayed(this::superDismiss, 500);
        }
    }
}
