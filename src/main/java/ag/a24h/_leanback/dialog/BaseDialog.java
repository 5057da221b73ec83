/*
 * Builds preconfigured confirmation, alert, list and loading dialogs through static factory
 * methods. Each factory creates a dialog on the activity from WinTools.getActivity() and fills a
 * raw HashMap that links layout view ids (R.id.title, R.id.description and button ids) to their
 * label strings. It then hands the map to setMaps, attaches a callback with setConfirmAction and
 * returns the dialog. Nothing in these methods calls show, so displaying the returned dialog is up
 * to the caller. The ConfirmAction and ConfirmMoreAction interfaces define the callbacks, and
 * ConfirmOk adapts a plain Runnable to ConfirmAction.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.widget.Button;
import ag.common.tools.WinTools;

import android.util.Log;

import java.util.HashMap;

/**
 * Holds no state apart from the log tag; every member is static or a nested type.
 */
public class BaseDialog {
    private static final String TAG = "BaseDialog";

    /**
     * Single-button alert: only the title, description and OK label go into the map, and
     * setShowButtonCancel(false) turns the cancel button off.
     */
    public static ConfirmDialog alert(String title, String description, String buttonOk, ConfirmAction action ) {
        ConfirmDialog dialog = new ConfirmDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        maps.put(R.id.button_ok, buttonOk);
        dialog.setMaps(maps);
        dialog.setShowButtonCancel(false);
        dialog.setConfirmAction(action);
        return dialog;
    }

    /**
     * Same as alert, but it also calls setShowOk(true) and logs the description at info level.
     */
    public static ConfirmDialog alertOk(String title, String description, String buttonOk, ConfirmAction action ) {
        ConfirmDialog dialog = new ConfirmDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        Log.i(TAG, "description: "+description );
        maps.put(R.id.button_ok, buttonOk);
        dialog.setMaps(maps);
        dialog.setShowButtonCancel(false);
        dialog.setShowOk(true);
        dialog.setConfirmAction(action);
        return dialog;
    }

    /**
     * Same as alertOk, but it calls setShowError(true) in place of setShowOk(true).
     */
    public static ConfirmDialog alertError(String title, String description, String buttonOk, ConfirmAction action ) {
        ConfirmDialog dialog = new ConfirmDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        Log.i(TAG, "description: "+description );
        maps.put(R.id.button_ok, buttonOk);
        dialog.setMaps(maps);
        dialog.setShowButtonCancel(false);
        dialog.setShowError(true);
        dialog.setConfirmAction(action);
        return dialog;
    }


    /**
     * Takes string resource ids rather than text and resolves each one with
     * WinTools.getContext().getString before putting it in the map, so each int must be a valid
     * string resource id.
     */
    public static ConfirmDialog confirm(int title, int description, int buttonOk, int buttonCancel, ConfirmAction action ) {
        ConfirmDialog dialog = new ConfirmDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, WinTools.getContext().getString(title));
        maps.put(R.id.description, WinTools.getContext().getString(description));
        maps.put(R.id.button_cancel, WinTools.getContext().getString(buttonCancel));
        maps.put(R.id.button_ok, WinTools.getContext().getString(buttonOk));
        dialog.setMaps(maps);
        dialog.setConfirmAction(action);
        return dialog;
    }

    /**
     * Resolves resource ids as the int confirm overload does, but builds a ConfirmListDialog and
     * never calls setButtons on it; only the OK and cancel labels are put in the map.
     */
    public static ConfirmListDialog confirmVertical(int title, int description, int buttonOk, int buttonCancel, ConfirmAction action ) {
        ConfirmListDialog dialog = new ConfirmListDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, WinTools.getContext().getString(title));
        maps.put(R.id.description, WinTools.getContext().getString(description));
        maps.put(R.id.button_cancel, WinTools.getContext().getString(buttonCancel));
        maps.put(R.id.button_ok, WinTools.getContext().getString(buttonOk));
        dialog.setMaps(maps);
        dialog.setConfirmAction(action);
        return dialog;
    }

    /**
     * Two-button confirm with literal labels. The map stores the cancel label under
     * R.id.button_cancel and the OK label under R.id.button_ok, and the description is logged.
     */
    public static ConfirmDialog confirm(String title, String description, String buttonOk, String buttonCancel, ConfirmAction action ) {
        ConfirmDialog dialog = new ConfirmDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        Log.i(TAG, "description: "+description );
        maps.put(R.id.button_cancel, buttonCancel);
        maps.put(R.id.button_ok, buttonOk);
        dialog.setMaps(maps);
        dialog.setConfirmAction(action);
        return dialog;
    }

    /**
     * Same map as the two-button String confirm, with setShowError(true) set after the action and
     * no logging.
     */
    public static ConfirmDialog confirmError(String title, String description, String buttonOk, String buttonCancel, ConfirmAction action ) {
        ConfirmDialog dialog = new ConfirmDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        maps.put(R.id.button_cancel, buttonCancel);
        maps.put(R.id.button_ok, buttonOk);
        dialog.setMaps(maps);
        dialog.setConfirmAction(action);
        dialog.setShowError(true);
        return dialog;
    }

    /**
     * Like confirmError, but it creates a ConfirmDialogVertical and returns it typed as
     * ConfirmDialog.
     */
    public static ConfirmDialog confirmErrorVertical(String title, String description, String buttonOk, String buttonCancel, ConfirmAction action ) {
        ConfirmDialog dialog = new ConfirmDialogVertical(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        maps.put(R.id.button_cancel, buttonCancel);
        maps.put(R.id.button_ok, buttonOk);
        dialog.setMaps(maps);
        dialog.setConfirmAction(action);
        dialog.setShowError(true);
        return dialog;
    }
    /**
     * Vertical version of the String confirm: a ConfirmDialogVertical with the same four labels
     * and no error flag.
     */
    public static ConfirmDialog confirmVertical(String title, String description, String buttonOk, String buttonCancel, ConfirmAction action ) {
        ConfirmDialog dialog = new ConfirmDialogVertical(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        maps.put(R.id.button_cancel, buttonCancel);
        maps.put(R.id.button_ok, buttonOk);
        dialog.setMaps(maps);
        dialog.setConfirmAction(action);
        return dialog;
    }

    /**
     * The map holds only the title and description; the button labels come from the buttons array,
     * and selections are reported through ConfirmListDialog.ConfirmListAction.
     */
    public static ConfirmListDialog confirmList(String title, String description, Button[] buttons, ConfirmListDialog.ConfirmListAction action ) {
        ConfirmListDialog dialog = new ConfirmListDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        dialog.setButtons(buttons);
        dialog.setMaps(maps);
        dialog.setConfirmAction(action);
        return dialog;
    }

    /**
     * Overload that takes a plain ConfirmAction. Unlike the ConfirmListAction overload, it calls
     * setMaps before setButtons.
     */
    public static ConfirmListDialog confirmList(String title, String description, Button[] buttons, ConfirmAction action ) {
        ConfirmListDialog dialog = new ConfirmListDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        dialog.setMaps(maps);
        dialog.setButtons(buttons);
        dialog.setConfirmAction(action);
        return dialog;
    }


    /**
     * Three-button dialog. The cancel label goes under R.id.button_close, not R.id.button_cancel,
     * and the extra label goes under R.id.button_more, which a ConfirmMoreAction handles through
     * onMore.
     */
    public static ConfirmMoreDialog confirm(String title, String description, String buttonOk, String buttonMore, String buttonCancel,ConfirmMoreAction action ) {
        ConfirmMoreDialog dialog = new ConfirmMoreDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        Log.i(TAG, "description: "+description );
        maps.put(R.id.button_close, buttonCancel);
        maps.put(R.id.button_ok, buttonOk);
        maps.put(R.id.button_more, buttonMore);
        dialog.setMaps(maps);
        dialog.setConfirmAction(action);
        return dialog;
    }

    /**
     * Same three-button map as the ConfirmMoreAction confirm, with setShowError(true) applied
     * before the action is attached.
     */
    public static ConfirmMoreDialog confirmError(String title, String description, String buttonOk, String buttonMore, String buttonCancel,ConfirmMoreAction action ) {
        ConfirmMoreDialog dialog = new ConfirmMoreDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        Log.i(TAG, "description: "+description );
        maps.put(R.id.button_close, buttonCancel);
        maps.put(R.id.button_ok, buttonOk);
        maps.put(R.id.button_more, buttonMore);
        dialog.setMaps(maps);
        dialog.setShowError(true);
        dialog.setConfirmAction(action);
        return dialog;
    }

    /**
     * Progress dialog that has only a title and a description and no button labels in its map.
     */
    public static LoadingDialog loading(String title, String description, ConfirmMoreAction action ) {
        LoadingDialog dialog = new LoadingDialog(WinTools.getActivity());
        HashMap maps = new HashMap();
        maps.put(R.id.title, title);
        maps.put(R.id.description, description);
        dialog.setMaps(maps);
        dialog.setConfirmAction(action);
        // Marks the dialog non-cancelable, so the user cannot dismiss it the way a cancelable
        // dialog can be dismissed.
        dialog.setCancelable(false);
        return dialog;
    }


    /**
     * Shortcut for new ConfirmOk(runnable).action(). For example, alert(t, d, "OK",
     * ConfirmOkAction(r)) runs r when onAccept fires and also when onCancel fires.
     */
    public static ConfirmAction ConfirmOkAction(Runnable runnable) {
        return new ConfirmOk(runnable).action();
    }


    // Runs the same runnable whether the dialog is accepted or cancelled.
    public static class ConfirmOk {
        /**
         * Captured once in the constructor and invoked by each callback of the returned
         * ConfirmAction.
         */
        final Runnable runnable;

        public ConfirmOk(Runnable runnable) {
            this.runnable = runnable;
        }

        /**
         * Each call returns a new anonymous ConfirmAction, and all of them share the same
         * runnable.
         */
        public ConfirmAction action() {
            return new ConfirmAction() {
                @Override
                public void onAccept() {
                    runnable.run();
                }

                @Override
                public void onCancel() {
                    runnable.run();
                }
            };
        }
    }



    /**
     * Callback contract for the dialogs built above. It declares two abstract methods, so it is
     * not a functional interface and needs an implementing class such as the one ConfirmOk
     * produces.
     */
    public interface ConfirmAction {

        void onAccept();

        void onCancel();
    }

    /**
     * Adds onMore for the third button of ConfirmMoreDialog; loading also takes this type, even
     * though its map has no button labels.
     */
    public interface ConfirmMoreAction extends ConfirmAction{

        void onMore();
    }
}
