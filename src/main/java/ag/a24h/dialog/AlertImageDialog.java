package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.Message;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;

import java.util.HashMap;

/**
 * One-button message with a state picture: the error picture after a failure, the done picture
 * after a success (setState). The text is the message's error text.
 */
public class AlertImageDialog extends ConfirmDialog {

    public AlertImageDialog(EventsHandler handler) {
        super(handler);
        setShowButtonCancel(false);
        maps.put(R.id.button_ok, WinTools.getString(R.string.dialog_ok));
    }

    /**
     * Must be called before show().
     */
    public void setMessage(Message message) {
        HashMap<Integer, String> texts = new HashMap<>(maps);
        texts.put(R.id.description, message == null ? "" : message.getMessage());
        setMaps(texts);
    }

    /**
     * true: the message reports an error; false: a success. Must be called before show().
     */
    public void setState(boolean error) {
        setShowError(error);
        setShowOk(!error);
    }
}
