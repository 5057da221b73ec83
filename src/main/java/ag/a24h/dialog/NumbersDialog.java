package ag.a24h.dialog;

import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;

import android.app.Activity;

/**
 * Asks for a four-digit code (the parental PIN) on the code entry screen of PasswordDialog. The
 * caller checks the code in onSubmit and reports its own error; a rejected code is cleared for
 * another try, an accepted one closes the dialog and then calls onHide. Back cancels without
 * onHide; the dialog is kept in DialogTools, so a caller can add a cancel listener after run.
 */
public class NumbersDialog extends PasswordDialog {

    public interface Result {
        /**
         * Returns true when the code is accepted.
         */
        boolean onSubmit(String value);

        /**
         * Runs after an accepted code has closed the dialog.
         */
        void onHide();
    }

    protected final Result result;

    protected NumbersDialog(EventsActivity activity, String title, Result result) {
        super(activity);
        this.result = result;
        setTitle(title);
        setPasswordDialogListener(new PasswordDialogListener() {
            @Override
            public boolean onEnter(String value) {
                boolean accepted = NumbersDialog.this.result.onSubmit(value);
                if (accepted) {
                    dismiss();
                    NumbersDialog.this.result.onHide();
                } else {
                    setValue("");
                }
                return accepted;
            }

            @Override
            public void cancel() {
            }
        });
    }

    /**
     * Shows the dialog over the handler's activity; nothing happens without an EventsActivity.
     */
    public static void run(EventsHandler handler, String title, Result result) {
        if (handler == null)
            return;
        Activity activity = handler instanceof Activity ? (Activity) handler : handler.getActivity();
        if (!(activity instanceof EventsActivity))
            return;

        NumbersDialog dialog = new NumbersDialog((EventsActivity) activity, title, result);
        DialogTools.setAlertDialog(dialog);
        dialog.show();
    }
}
