package ag.a24h._leanback.playback.utils;

import android.util.Log;

/**
 * Process-wide flag: set just before an object is sent to playback, so screens that would
 * otherwise start something of their own (last channel, EPG dismiss) know a start is on its way.
 */
public class WillPlay {
    private static final String TAG = WillPlay.class.getSimpleName();
    private static boolean willPlay = false;

    public static boolean is() {
        return willPlay;
    }

    public static void set(boolean value) {
        willPlay = value;
        Log.i(TAG, "willPlay: " + value);
    }
}
