package ag.system;

import android.util.Log;

/**
 * Memory use in the log, and freeing memory when it runs short (low-memory callback, an
 * OutOfMemoryError caught somewhere).
 */
public class MemoryChecker {
    private static final String TAG = MemoryChecker.class.getSimpleName();
    private static final long MB = 1024 * 1024;

    /**
     * Logs the heap in use, free and the limit, in MB, under the given label.
     */
    public static void memory(String label) {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        Log.i(TAG, label + ": used " + used / MB + " MB, free " + (runtime.maxMemory() - used) / MB
                + " MB, max " + runtime.maxMemory() / MB + " MB");
    }

    public static void freeMemory() {
        freeMemory(true);
    }

    /**
     * Runs finalization and the garbage collector; with log the heap is logged afterwards.
     */
    public static void freeMemory(boolean log) {
        System.runFinalization();
        Runtime.getRuntime().gc();
        if (log)
            memory("freeMemory");
    }
}
