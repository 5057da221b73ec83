package ag.system;

import android.util.Log;

/**
 * Last-chance handling of uncaught exceptions: the crash is written to the log with its thread,
 * then handed to the handler that was installed before (crash reporting, the system), so the
 * process still ends as usual.
 */
public class TryMe {
    private static final String TAG = TryMe.class.getSimpleName();
    private static boolean init = false;

    public static synchronized void init() {
        if (init)
            return;
        init = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e(TAG, "uncaught in " + thread.getName(), error);
            if (previous != null)
                previous.uncaughtException(thread, error);
        });
    }
}
