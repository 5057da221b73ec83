package ag.counters;

import ag.common.system.UserAgent;

import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * The TV audience counter (TNS / Mediascope) of live playback. Its SDK is not served, so the app
 * does the counting itself: the stream's "tns" tracker (Stream.getTrackerParams("tns"), set for
 * each started stream) carries the counter's address under "url" and the parameters to send with
 * it; at the start of playback and then every 30 s (heartbeat) the players call the counter, which
 * sends that address with the parameters, the playback time in seconds ("time"), live or not
 * ("live") and the kind of call ("type": start / heartbeat) through the app's HTTP client.
 * A stream without a tracker or without an address is only counted in the log.
 */
public class TNSCounter {
    private static final String TAG = "TNSCounter";

    private static AsyncHttpClient client;
    private static Map<String, String> params;
    private static boolean live;
    private static long calls;

    /**
     * Turns the counter on (R.bool.use_tns_counter); calls before that do nothing.
     */
    public static void init() {
        if (client != null)
            return;
        client = new AsyncHttpClient();
        client.setUserAgent(UserAgent.getUserAgent());
        client.setTimeout(10000);
        Log.i(TAG, "init");
    }

    /**
     * The tracker of the stream that starts now; null when the stream has none.
     */
    public static void setParams(Map<String, String> trackerParams, boolean isLive) {
        params = trackerParams == null ? null : new HashMap<>(trackerParams);
        live = isLive;
        calls = 0;
        Log.i(TAG, "params: " + params + " live: " + isLive);
    }

    /**
     * A heartbeat while playing.
     */
    public static void call(long time) {
        call(time, true);
    }

    /**
     * @param time      playback time in seconds (0 for archive)
     * @param heartbeat false for the call at the start of playback
     */
    public static void call(long time, boolean heartbeat) {
        if (client == null)
            return;
        calls++;
        Map<String, String> current = params;
        String url = current == null ? null : current.get("url");
        Log.i(TAG, (heartbeat ? "heartbeat" : "start") + " #" + calls + " time: " + time + " live: " + live);
        if (url == null || url.isEmpty())
            return;

        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : current.entrySet()) {
            if (!"url".equals(entry.getKey()))
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        builder.appendQueryParameter("time", String.valueOf(time));
        builder.appendQueryParameter("live", live ? "1" : "0");
        builder.appendQueryParameter("type", heartbeat ? "heartbeat" : "start");
        final String request = builder.build().toString();
        try {
            client.get(request, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG, "sent: " + statusCode);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.i(TAG, "not sent: " + statusCode + " " + request);
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
