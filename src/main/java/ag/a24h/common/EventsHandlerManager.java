package ag.a24h.common;

import ag.common.tools.WinTools;

import android.app.Activity;

/**
 * Finds the event bus a fragment should register with.
 */
public class EventsHandlerManager {

    /**
     * The activity itself when it owns an event bus, otherwise the current activity's bus (null when
     * there is none).
     */
    public static EventsHandler getCurrent(Activity activity) {
        if (activity instanceof EventsHandler)
            return (EventsHandler) activity;
        return WinTools.getActivity();
    }
}
