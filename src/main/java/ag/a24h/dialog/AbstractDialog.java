package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;

import android.view.ViewGroup;
import android.view.Window;

/**
 * Base of the panels that slide in over the current screen and host a fragment of the activity
 * (the avatar choice). Being an EventDialog it is registered as a frame of the activity while
 * shown: app events reach onEvent, and action sends its own.
 */
public abstract class AbstractDialog extends EventDialog {

    public AbstractDialog(EventsActivity activity) {
        super(activity);
    }

    /**
     * Called by subclasses after setContentView: the window covers the whole screen and stays
     * see-through around the panel, and the layout's FrameBaseLayout passes its keys to the
     * dialog.
     */
    protected void setupDialog() {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
        }
        init();
    }
}
