package ag.a24h;

import android.os.Looper;
import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's SystemClock: Robolectric's paused clock, except that a worker thread's
 * SystemClock.sleep (the HTTP client's pause between retries) no longer moves the clock that the
 * main looper runs on, which then held every later Handler delay back until the real time caught
 * up. The pause itself is skipped, as the paused clock skipped it.
 */
@Implements(SystemClock.class)
public class WorkerSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() == Looper.getMainLooper()) ShadowPausedSystemClock.sleep(millis);
    }
}
