package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.util.HashMap;

/**
 * One-button message of DialogTools.alert and alertBig: the confirm dialog without its cancel
 * button, on the given layout (dialog_v3_confirm by default). On dialog_alert_html the message
 * is HTML and scrolls. The OK button and Back both close it.
 */
public class AlertDialog extends ag.a24h._leanback.dialog.ConfirmDialog {
    private String description = "";

    public AlertDialog(Activity activity) {
        this(activity, R.layout.dialog_v3_confirm);
    }

    public AlertDialog(Activity activity, int layout) {
        super(handler(activity));
        res = layout;
        setShowButtonCancel(false);
    }

    /**
     * The app's activities are event handlers; any other activity falls back to the current one.
     */
    private static EventsHandler handler(Activity activity) {
        return activity instanceof EventsHandler ? (EventsHandler) activity : WinTools.getActivity();
    }

    /**
     * Texts of the title, the message and the button; must be set before show().
     */
    public void setData(String title, String description, String button) {
        this.description = description == null ? "" : description;
        HashMap<Integer, String> texts = new HashMap<>(maps);
        texts.put(R.id.title, title == null ? "" : title);
        texts.put(R.id.description, this.description);
        texts.put(R.id.button_ok, button);
        setMaps(texts);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (res == R.layout.dialog_alert_html)
            ((TextView) findViewById(R.id.description)).setText(Html.fromHtml(description));
    }
}
