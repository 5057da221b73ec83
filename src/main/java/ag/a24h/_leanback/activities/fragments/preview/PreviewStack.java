/*
 * Throttles preview requests so that fast selection changes do not each start a preview. The first
 * call is accepted, as is any call more than 600 ms after the previous one, and the caller then
 * shows the object itself. A call that comes sooner replaces any pending one and is handed to the
 * CollBack 600 ms later, unless a newer object has taken its place by then.
 */
package ag.a24h._leanback.activities.fragments.preview;

import ag.common.data.DataObject;

import android.os.Handler;
import android.util.Log;

public class PreviewStack {
    protected static final String TAG = "PreviewStack";
    /**
     * Receives the deferred objects. It must be set before a deferred show fires, because the
     * delayed runnable calls it without a null check.
     */
    public interface  CollBack{
        void show(DataObject object);
    }
    private CollBack collBack;

    private DataObject showObject = null;
    private final Handler handler = new Handler();
    private Runnable runnable = null;
    private long showTime = 0;

    public void setCollBack(CollBack collBack) {
        this.collBack = collBack;
    }

    public PreviewStack(){}

    synchronized public boolean show(DataObject object){
        Log.i(TAG, "show: " +  object.getId());
        long time = System.currentTimeMillis();

        if(showObject == null) {
            Log.i(TAG, "show accept");
            showTime = time;
            showObject = object;
            return true;
        }

        // Example: a call at 1000 ms after one at 700 ms gives a diff of 300, so it is deferred. A
        // call at 1400 ms after one at 700 ms gives 700, so it is accepted.
        long diff = time - showTime;
        final  boolean accept = diff > 600;
        if(accept) {
            Log.i(TAG, "show accept time: " +  object.getId() + " accept: " + accept + " diff: " + diff );
            showTime = time;
            showObject = object;
            return true;
        }
        Log.i(TAG, "show accept skip: " +  object.getId() + " diff:" +  diff);
        // showTime is also moved for skipped calls. Calls that keep arriving less than 600 ms
        // apart are therefore all deferred, and only the last one fires.
        showTime = time;
        if(runnable != null) {
            Log.i(TAG, "remove  " + showObject.getId() );
            handler.removeCallbacks(runnable);
        }

        showObject = object;
        // Deferred show: only fires if no newer object replaced this one in the meantime
        runnable = () -> {
            if (showObject == object) {
                Log.i(TAG, "show accept run: " + showObject.getId() + " diff: " + diff);
                collBack.show(showObject);
                showTime = System.currentTimeMillis();
                runnable = null;
            }
        };
        handler.postDelayed(runnable, 600);

        // false tells the caller not to show the object now, because it may be shown later through
        // the callback.
        return false;
    }

}
