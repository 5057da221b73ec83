package ag.counters;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

/**
 * The app's hooks for Yandex AppMetrica: start, the signed-in user, and the activity sessions.
 * The AppMetrica SDK is not served, so the wrapper keeps what it would report itself: the user
 * profile, the number of sessions and the time spent in the foreground, and writes them to the
 * log. Not called on WildRed boxes.
 */
public class YandexWrapper {
    private static final String TAG = "YandexWrapper";

    private static boolean init = false;
    private static String userId;
    private static boolean guest;
    private static String deviceId;
    private static int sessions;
    private static long resumedAt;
    private static long foregroundMs;

    public static void initYandex(Application application) {
        init = application != null;
        Log.i(TAG, "init: " + init);
    }

    public static void user(String id, boolean isGuest, String device) {
        if (!init)
            return;
        userId = id;
        guest = isGuest;
        deviceId = device;
        Log.i(TAG, "user: " + userId + " guest: " + guest + " device: " + deviceId);
    }

    public static void Resume(Activity activity) {
        if (!init)
            return;
        sessions++;
        resumedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "resume " + activity.getClass().getSimpleName() + " session: " + sessions);
    }

    public static void Pause(Activity activity) {
        if (!init || resumedAt == 0)
            return;
        foregroundMs += SystemClock.elapsedRealtime() - resumedAt;
        resumedAt = 0;
        Log.i(TAG, "pause " + activity.getClass().getSimpleName() + " foreground: " + foregroundMs / 1000 + " s");
    }
}
