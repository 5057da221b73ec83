package ag.a24h._leanback.playback.utils;

import android.util.Log;

/**
 * Where the current playback was started from. When playback fails or its error dialog is
 * cancelled, the screen of this origin is restored: the EPG, the controls, the playlist (seek bar),
 * or home (back).
 */
public enum PlayStartStatus {
    home,
    epg,
    controls,
    playlist;

    private static final String TAG = PlayStartStatus.class.getSimpleName();

    /**
     * Process-wide origin of the latest start, home until something else starts playback.
     */
    private static PlayStartStatus currentStatus = home;

    public static PlayStartStatus getCurrentStatus() {
        return currentStatus;
    }

    public static void setStatus(PlayStartStatus status) {
        currentStatus = status;
        Log.i(TAG, "status: " + status);
    }
}
