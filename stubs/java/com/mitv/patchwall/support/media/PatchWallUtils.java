// Stand-in for the Xiaomi PatchWall launcher SDK's PatchWallUtils (com.mitv.patchwall.support.media, a
// vendor part no registry serves). Without the launcher's provider, the watch history and the
// subscriptions are kept in this process's memory; the returned URIs name the stored entry.
package com.mitv.patchwall.support.media;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PatchWallUtils {
    private static final Map<String, HistoryVideo> historyVideos = new LinkedHashMap<>();
    private static final Map<String, Subscription> subscriptions = new LinkedHashMap<>();

    private PatchWallUtils() {
    }

    public static synchronized boolean existHistoryVideo(Context context, String id) {
        return historyVideos.containsKey(id);
    }

    public static synchronized Uri insertHistoryVideo(Context context, HistoryVideo video) {
        historyVideos.put(video.id, video);
        return entryUri("history", video.id);
    }

    /** Changes only the fields the new entry set; returns the number of entries changed. */
    public static synchronized int updateHistoryVideo(Context context, HistoryVideo video) {
        HistoryVideo stored = historyVideos.get(video.id);
        if (stored == null)
            return 0;
        stored.fields.putAll(video.fields);
        return 1;
    }

    /** Returns the number of entries removed. */
    public static synchronized int deleteAllHistoryVideos(Context context) {
        int count = historyVideos.size();
        historyVideos.clear();
        return count;
    }

    public static synchronized boolean existSubscription(Context context, String id) {
        return subscriptions.containsKey(id);
    }

    public static synchronized Uri insertSubscription(Context context, Subscription subscription) {
        subscriptions.put(subscription.id, subscription);
        return entryUri("subscription", subscription.id);
    }

    public static synchronized int updateSubscription(Context context, Subscription subscription) {
        Subscription stored = subscriptions.get(subscription.id);
        if (stored == null)
            return 0;
        stored.fields.putAll(subscription.fields);
        return 1;
    }

    private static Uri entryUri(String kind, String id) {
        return new Uri.Builder().scheme("patchwall").authority(kind).appendPath(id).build();
    }
}
