package ag.a24h.common;

import ag.a24h.api.models.system.Destination;
import ag.common.models.JObject;

import android.app.Activity;

/**
 * The owner of the event bus (EventsActivity): frames register under a key and callMain sends an
 * action to all of them.
 */
public interface EventsHandler {
    Activity getActivity();

    void addFrame(String key, Common frame);

    void deleteFrame(String key);

    void callMain(String action, long value, JObject obj);

    void freeMemory();

    /**
     * Where to go on after a successful payment.
     */
    void setDestination(Destination destination);

    boolean getMessageAllowShow();

    /**
     * True for the legacy player activity, which plays streams itself.
     */
    boolean isPlayActivity();
}
