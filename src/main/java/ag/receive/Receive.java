/*
 * Loads the native "receive" library when the class is first used and starts its native main
 * thread through start(); once that call succeeds, start() does nothing until needStart is set
 * true again, and reloadLibrary retries the load after a failure.
 */
package ag.receive;

import android.util.Log;

public class Receive {
    private final static String TAG = Receive.class.getSimpleName();
    public static boolean needStart;

    static {

        try {
            System.loadLibrary("receive");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Log.i(TAG, "receive not load");
        }
        needStart = true;
    }

    public static void reloadLibrary() {
        try {
            System.loadLibrary("receive");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        Log.i(TAG, "reloadLibrary - loaded");
    }

    public static native void startMainThread();
    public static native void test();

    public static void start() {

        if (needStart) {

            try {
                Log.i(TAG, "Start");
                startMainThread();
                // Cleared only after the native call returns, so a failed start, such as one with
                // no library loaded, leaves it true and a later start() tries again.
                needStart = false;
            } catch (UnsatisfiedLinkError | Exception e) {
                e.printStackTrace();
            }
        }
    }
}
