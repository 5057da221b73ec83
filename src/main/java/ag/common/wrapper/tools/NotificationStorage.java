/*
 * Keeps a list of push notifications stored as JSON in the "push_notification" preference and
 * returns the next one that may be shown. restore reloads the list from preferences and save
 * writes the whole list back. The get lookups walk the list from an index, dropping expired or
 * inaccessible entries and skipping ones whose start time is still ahead, so reading can also
 * change the list.
 */
package ag.common.wrapper.tools;

import ag.a24h.api.models.system.PushNotification;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NotificationStorage {
    private final static String TAG = "NotificationStorage";
    /**
     * In-memory copy of the stored list; restore replaces it outright rather than merging into it.
     */
    private ArrayList<PushNotification> pushNotifications = new ArrayList<>();

    public NotificationStorage() {
        restore();
    }

    protected void save() {
        Gson gson = new Gson();
        String json_result = gson.toJson(pushNotifications);
        Log.i(TAG, "save: " + json_result);
        GlobalVar.GlobalVars().setPrefStr("push_notification", json_result);
        Log.i(TAG, "size: " + pushNotifications.size());
    }

    protected void restore() {
        String json_result = GlobalVar.GlobalVars().getPrefStr("push_notification");
        Log.i(TAG, "restore:" + json_result);
        // A missing or empty preference gives an empty list, and Gson is not called.
        if (json_result != null && !json_result.isEmpty()) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // PushNotification objects rather than untyped maps.
            Type listType = new TypeToken<ArrayList<PushNotification>>() {
            }.getType();
            Log.i(TAG, "type: " + listType);
            pushNotifications = gson.fromJson(json_result, listType);
            Log.i(TAG,"restore size: " + pushNotifications.size());
        } else {
            Log.i(TAG, "restore empty");
            pushNotifications = new ArrayList<>();
        }
    }

    public void add(PushNotification notification) {
        // Reloading first puts the new notification onto whatever is currently stored, and save
        // then writes the whole list back.
        restore();
        Log.i(TAG, "Add: "+ notification.id);
        pushNotifications.add(notification);
        save();
    }

    public int size() {
        return pushNotifications.size();
    }

    public void remove(PushNotification pushNotification) {
        Log.i(TAG, "remove: " + pushNotification.id);
        pushNotifications.remove(pushNotification);
        Log.i(TAG, "remove size: " + pushNotifications.size());
        save();
    }

    public PushNotification get() {
        return get(0);
    }

    /**
     * Returns the first deliverable notification at the given index or later, or null when none is left.
     */
    public PushNotification get(int index) {
        // The recursion ends here once the index runs past the end, returning null.
        if (size() > index) {
            PushNotification pushNotification = pushNotifications.get(index);
            Log.i(TAG, "pushNotification.access: " + pushNotification.access());
            Log.i(TAG, "timeToLive:" + pushNotification.timeToLive );
            Log.i(TAG,"timeStart: "+ pushNotification.timeStart);

            if (pushNotification.access() ) {
                // An expired entry is removed and saved, and the scan restarts from index 0
                // because the list has shifted.
                if(pushNotification.timeToLive != null && pushNotification.timeToLive.getTime() < System.currentTimeMillis()) {
                    Log.i(TAG, "remove timeToLive:" + pushNotification.timeToLive );
                    Metrics.event("notification_ttl_skip", pushNotification.id);
                    remove(pushNotification);
                    return get();
                }

                // A notification that has not started stays in the list and the scan moves to the
                // next index, so with [not yet started, ready] get() returns the second one.
                if(pushNotification.timeStart != null && pushNotification.timeStart.getTime() > System.currentTimeMillis()) {
                    Log.i(TAG, "timeStart: next");
                    return get(index+1);
                }

                Log.i(TAG, "get ok: " + pushNotification.id);
                return pushNotification;
            }

            // The metric name is suffixed with the skip condition, then the entry is dropped by
            // position and the scan restarts from 0.
            Metrics.event("notification_condition_skip_" + pushNotification.getSkipCondition(), pushNotification.id);
            pushNotifications.remove(index);
            return get();
        }
        return null;
    }
}
