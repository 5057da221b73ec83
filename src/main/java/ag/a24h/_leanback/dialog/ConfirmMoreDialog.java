package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;

import android.os.Bundle;
import android.widget.Button;

/**
 * Three-button confirm dialog (dialog_confirm_more): OK, More and Close. OK accepts and Close or
 * Back cancel, as in ConfirmDialog; More closes the dialog and reports onMore of the
 * ConfirmMoreAction instead of onAccept.
 */
public class ConfirmMoreDialog extends ConfirmDialog {

    protected Button buttonMore;
    protected boolean moreClick = false;

    public ConfirmMoreDialog(EventsHandler handler) {
        super(handler);
        this.res = R.layout.dialog_confirm_more;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buttonMore = findViewById(R.id.button_more);
        if (buttonMore != null)
            buttonMore.setOnClickListener(view -> {
                moreClick = true;
                dismiss();
            });
    }

    /**
     * After More, only onMore is reported; any other way out reports as ConfirmDialog does.
     */
    @Override
    public void dismiss() {
        if (moreClick) {
            BaseDialog.ConfirmAction action = confirmAction;
            confirmAction = null;
            super.dismiss();
            confirmAction = action;
            if (action instanceof BaseDialog.ConfirmMoreAction)
                ((BaseDialog.ConfirmMoreAction) action).onMore();
        } else
            super.dismiss();
    }
}
