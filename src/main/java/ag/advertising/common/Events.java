package ag.advertising.common;

import ag.a24h.common.Common;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

/**
 * Base of the ad logic classes that have no view of their own (AdManager, AdStarter, AdPlay,
 * PackShots): each registers as a frame with an EventsHandler, gets its events through onEvent and
 * sends events with action. The frame key is the class name plus a per-instance number, so several
 * instances of one class can be registered at once.
 */
public class Events implements Common {
    private static int nKey = 0;

    protected final int key;
    protected EventsHandler eventsActivity;

    public Events(EventsHandler eventsActivity) {
        nKey++;
        key = nKey;
        onCreate(eventsActivity);
    }

    /**
     * Registers with the given handler; also used to move an existing instance to another one.
     */
    public void onCreate(EventsHandler eventsActivity) {
        addCalls(eventsActivity);
    }

    public void addCalls(EventsHandler eventsActivity) {
        if (this.eventsActivity != null && this.eventsActivity != eventsActivity)
            this.eventsActivity.deleteFrame(frameKey());
        this.eventsActivity = eventsActivity;
        if (eventsActivity != null)
            eventsActivity.addFrame(frameKey(), this);
    }

    /**
     * Unregisters; the instance gets no more events.
     */
    public void destroy() {
        if (eventsActivity != null)
            eventsActivity.deleteFrame(frameKey());
    }

    public EventsHandler getEventsActivity() {
        return eventsActivity;
    }

    private String frameKey() {
        return getClass().getSimpleName() + "_" + key;
    }

    protected void onEvent(String name, long value, Intent data) {
    }

    /**
     * Sends an event to every frame of the handler, or of the current activity when there is none.
     */
    protected void action(String name, long value) {
        action(name, value, null);
    }

    protected void action(String name, long value, JObject object) {
        if (eventsActivity != null)
            eventsActivity.callMain(name, value, object);
        else
            GlobalVar.GlobalVars().action(name, value, object);
    }

    /**
     * The object arrives in onEvent as the "obj" extra of the intent.
     */
    @Override
    public void call(String name, long value, JObject object) {
        Intent intent = new Intent("mainEvent");
        if (object != null)
            intent.putExtra("obj", object);
        onEvent(name, value, intent);
    }

    @Override
    public boolean focus() {
        return false;
    }

    @Override
    public View getMainView() {
        return null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
