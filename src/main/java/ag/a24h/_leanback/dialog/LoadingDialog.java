package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;

import android.os.Bundle;
import android.view.View;

/**
 * Wait dialog: a title, a description and a spinner, with no buttons. It stays until the code
 * that opened it dismisses it (BaseDialog.loading makes it not cancelable).
 */
public class LoadingDialog extends ConfirmDialog {

    public LoadingDialog(EventsHandler handler) {
        super(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Buttons stay "shown" for ConfirmDialog, which otherwise closes a button-less dialog by
        // itself; they are hidden here instead.
        super.onCreate(savedInstanceState);
        View buttons = findViewById(R.id.buttons);
        if (buttons != null)
            buttons.setVisibility(View.GONE);
        if (loadingSpinner != null)
            loadingSpinner.setVisibility(View.VISIBLE);
    }
}
