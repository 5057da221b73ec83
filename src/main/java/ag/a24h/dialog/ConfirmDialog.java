package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;

import java.util.HashMap;

/**
 * Two-button question of DialogTools.confirm2 on the confirm dialog: OK closes it as accepted,
 * the cancel button and Back cancel it. isCancel tells the two apart in the dismiss listener.
 */
public class ConfirmDialog extends ag.a24h._leanback.dialog.ConfirmDialog {

    /**
     * Set by cancel(), so it is already true when the dismiss listener runs.
     */
    boolean isCancel = false;

    public ConfirmDialog(EventsHandler handler) {
        super(handler);
    }

    /**
     * textAgree labels the cancel button and textInfo the OK button, as in DialogTools.confirm,
     * where textInfo is the answer reported as 0.
     */
    public void show(String title, String description, String textAgree, String textInfo) {
        HashMap<Integer, String> texts = new HashMap<>();
        texts.put(R.id.title, title == null ? "" : title);
        texts.put(R.id.description, description == null ? "" : description);
        texts.put(R.id.button_cancel, textAgree);
        texts.put(R.id.button_ok, textInfo);
        setMaps(texts);
        isCancel = false;
        show();
    }

    @Override
    public void cancel() {
        isCancel = true;
        super.cancel();
    }
}
