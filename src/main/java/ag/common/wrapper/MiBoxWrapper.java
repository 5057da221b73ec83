package ag.common.wrapper;

import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

/**
 * Xiaomi boxes and TVs (MiBox, MiTV) start their screen saver over full-screen video. While a
 * player screen is in front (initMiBox on resume), its window keeps the screen on; restoreMiBox
 * (pause/stop) gives the screen back to the system. Other devices are left alone.
 */
public class MiBoxWrapper extends Wrapper {
    private static final String TAG = MiBoxWrapper.class.getSimpleName();

    private static Activity keptOn;

    public static void initMiBox() {
        if (!Vendor.isXiaomiAll())
            return;
        Activity activity = WinTools.CurrentActivity();
        if (activity == null || activity.getWindow() == null)
            return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        keptOn = activity;
        Log.i(TAG, "keep screen on: " + activity.getClass().getSimpleName());
    }

    public static void restoreMiBox() {
        if (keptOn == null)
            return;
        if (keptOn.getWindow() != null)
            keptOn.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i(TAG, "screen back to the system: " + keptOn.getClass().getSimpleName());
        keptOn = null;
    }
}
