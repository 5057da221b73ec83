package ag.a24h.common;

import ag.common.models.JObject;

import android.view.KeyEvent;
import android.view.View;

/**
 * A receiver of the in-app events: EventsActivity.callMain hands every action to call() of each
 * registered frame. Activities, fragments, dialogs and base layouts implement it.
 */
public interface Common {
    void call(String name, long value, JObject object);

    /**
     * Puts the focus where this frame wants it; true when it took the focus.
     */
    boolean focus();

    View getMainView();

    /**
     * A key offered to the frame before the views get it; true when consumed.
     */
    boolean dispatchKeyEvent(KeyEvent event);
}
