package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;

/**
 * Asked when Back is pressed on a content card that a deep link opened: stay on the card (the
 * first, focused button, which cancels) or leave the application. exitApp restarts the
 * application instead when exiting is not allowed.
 */
public class DeeplinkExitDialog extends ConfirmDialog {

    public DeeplinkExitDialog(EventsHandler handler) {
        super(handler);

        HashMap<Integer, String> maps = new HashMap<>();
        maps.put(R.id.title, WinTools.getString(R.string.exit_title));
        maps.put(R.id.description, WinTools.getString(R.string.exit_message));
        maps.put(R.id.button_ok, WinTools.getString(R.string.exit_dialog_no));
        maps.put(R.id.button_cancel, WinTools.getString(R.string.exit_dialog_ok));
        setMaps(maps);

        // "Stay" closes as a cancel, so the card gets its focus back through its cancel listener.
        setOnClickListener(view -> {
            Metrics.event("click_stay");
            cancel();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(view -> {
                Metrics.event("click_exit");
                dismiss();
                new Handler().postDelayed(WinTools::exitApp, 100);
            });
        }
    }

    @Override
    public void show() {
        Metrics.pageIndex("deeplink_exit_dialog");
        super.show();
    }

    @Override
    public void cancel() {
        Metrics.backLast();
        super.cancel();
    }
}
