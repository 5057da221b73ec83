package ag.counters;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Video;
import ag.a24h.api.v3.ChannelList;
import ag.common.wrapper.FirebaseWrapper;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The events the app once sent to Fabric Answers: sign-up / log-in results and a "rating" (view)
 * of each channel or video started. Fabric is no more and no library of it is served: the wrapper
 * logs each event and sends it to Firebase Analytics (Answers' successor) under the matching
 * standard event, which FirebaseWrapper drops while Firebase is not set up.
 */
public class FabricWrapper {
    private static final String TAG = "FabricWrapper";

    /**
     * @param isNew   a new account (sign-up) rather than a log-in
     * @param success whether it worked
     * @param method  how the user identified, e.g. "phone"
     */
    public static void auth(boolean isNew, boolean success, String method) {
        Log.i(TAG, (isNew ? "sign_up" : "login") + " method: " + method + " success: " + success);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, success ? 1 : 0);
        log(isNew ? FirebaseAnalytics.Event.SIGN_UP : FirebaseAnalytics.Event.LOGIN, bundle);
    }

    public static void ratingChannel(Channel channel) {
        if (channel != null)
            rating("channel", channel.getId(), channel.name);
    }

    public static void ratingChannel(ChannelList channel) {
        if (channel != null)
            rating("channel", channel.getId(), channel.name);
    }

    public static void ratingVideo(Video video) {
        if (video != null)
            rating("video", video.getId(), video.name);
    }

    private static void rating(String type, long id, String name) {
        Log.i(TAG, "rating " + type + ": " + id + " " + name);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name == null ? "" : name);
        log("rating", bundle);
    }

    private static void log(String event, Bundle bundle) {
        try {
            FirebaseWrapper.logEvent(event, bundle);
        } catch (RuntimeException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }
}
