/*
 * Shows one playback error dialog when playback fails, and sends the user back to a screen chosen
 * by the current start status when that dialog is cancelled. show records the error and its
 * message, then opens the dialog only if all of these hold: the programme guide is hidden, no
 * error dialog is registered in DialogTools, the screen is full, and no dialog is already held.
 * showDialog builds the dialog, registers it with DialogTools after a 100 ms delay and wires its
 * listeners. dismiss clears both the held reference and that registration, so a later error can
 * open a new dialog.
 */
package ag.a24h._leanback.playback.utils;

import ag.a24h.Managers.Manager;
import ag.a24h._leanback.dialog.PlaybackErrorDialog;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.DialogTools;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.OnlineChecker;

import android.os.Handler;
import android.util.Log;

public class PlaybackErrorManager extends Manager {
    protected static final String TAG = PlaybackErrorManager.class.getSimpleName();
    /**
     * Message for the dialog, possibly null; show stores it before showDialog reads it.
     */
    protected  Name current;
    private static PlaybackErrorManager instance;
    /**
     * Set to true by show even when no dialog opens; only setError clears it.
     */
    protected boolean isError = false;
    protected boolean isAd = false;
    /**
     * Non-null from showDialog until dismiss, and show uses it to avoid opening a second dialog.
     */
    private PlaybackErrorDialog playbackErrorDialog;

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }

    /**
     * Created on the first call and reused after that.
     */
    public static PlaybackErrorManager getInstance() {
        if (instance == null) {
            instance = new PlaybackErrorManager();
        }
        return instance;
    }

    protected void action(String name, long strRes ){
        GlobalVar.GlobalVars().action(name, strRes);
    }

    /**
     * Stops playback first, then navigates by start status: epg opens the main guide, controls
     * shows the controls, playlist seeks to the next item with argument 1, and any other status
     * acts as a back press.
     */
    protected void cancelDialog(){
        action( "stop_play", 0);
        Log.i(TAG, "cancelDialog: " + PlayStartStatus.getCurrentStatus());
        switch (PlayStartStatus.getCurrentStatus()){
            case epg:
                action( "show_epg_main",0);
                break;
            case controls:
                action( "show_controls_only",0);
                break;
            case playlist:
                action( "will_seek_bar_next", 1);
                break;
            default:
                action( "press_back",0);
        }
    }

    /**
     * The DialogTools slot is cleared only when it holds an error dialog; any other dialog stays
     * registered but loses its dismiss listener.
     */
    protected  void dismiss(){
        playbackErrorDialog = null;
        if (DialogTools.getAlertDialog() instanceof PlaybackErrorDialog) {
            DialogTools.setAlertDialog(null);
        }
        if (DialogTools.getAlertDialog() != null) {
            DialogTools.getAlertDialog().setOnDismissListener(null);
        }
    }

    protected  void showDialog(){
        try {
            Log.i(TAG, "showDialog");
            EventsHandler baseActivity = WinTools.getActivity();
            if (baseActivity != null) {
                GlobalVar.GlobalVars().hideError(1);
                playbackErrorDialog = new PlaybackErrorDialog(baseActivity);
                playbackErrorDialog.setMessage(current);
                // When the dialog is closed without being cancelled, an online check runs with -1
                // and the error counter is renewed.
                playbackErrorDialog.setOnDismissListener(dialog -> {
                    if (!playbackErrorDialog.isCancel()) {
                        OnlineChecker.checksOnline(-1);
                        PlaybackErrorCounter.Renew();
                    }
                    dismiss();
                });

                playbackErrorDialog.setOnCancelListener(dialog -> {
                    // Navigation runs 100 ms after the cancel.
                    new Handler().postDelayed(this::cancelDialog, 100);
                });

                // Registration and display are delayed 100 ms on the calling thread's looper.
                new Handler().postDelayed(() -> {
                    DialogTools.setAlertDialog(playbackErrorDialog);
                    playbackErrorDialog.show();
                }, 100);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    public void show( Name current) {
        Log.i(TAG, "PlaybackErrorManager:Show: " + (current == null ? "" : current.getName()) + "isFullScreen: " + ScreenState.isFullScreen());
        isError = true;
        this.current = current;
        // While the guide is shown, the error is only recorded.
        if (PlaybackManagerFragment.getEpgIsShow()) {
            Log.i(TAG, "epg_playback_manage");
        } else {
            if (DialogTools.getAlertDialog() instanceof PlaybackErrorDialog) {
                Log.i(TAG, "network_connection_error-skip");
            } else {
                // Outside full screen, or with a dialog already held, no dialog opens.
                if (ScreenState.isFullScreen() && playbackErrorDialog == null) {
                    showDialog();
                }
            }
        }
    }
}
