package ag.a24h.Managers;

import android.os.Build;

import java.io.File;

/**
 * Whether the device is rooted (reported with the DRM info): a test-keys build or an su binary in
 * one of the usual places. Checked once.
 */
public class RootManager extends Manager {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    private static Boolean rooted;

    public static synchronized boolean state() {
        if (rooted == null)
            rooted = check();
        return rooted;
    }

    private static boolean check() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys"))
            return true;
        for (String path : SU_PATHS) {
            try {
                if (new File(path).exists())
                    return true;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
