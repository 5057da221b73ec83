package ag.a24h._leanback.playback;

import ag.a24h.Managers.Manager;
import ag.common.tools.GlobalVar;

import android.view.KeyEvent;

/**
 * Remote-control keys with a fixed meaning during full-screen playback (media and guide keys),
 * turned into the playback actions.
 */
public class KeyManager extends Manager {

    /**
     * Returns true when the key was taken.
     */
    public static boolean press(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action("toggle_play");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!PlaybackManagerFragment.isPlay())
                    action("toggle_play");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (PlaybackManagerFragment.isPlay())
                    action("toggle_play");
                return true;
            case KeyEvent.KEYCODE_GUIDE:
                action("show_epg");
                return true;
            case KeyEvent.KEYCODE_INFO:
                action("show_controls");
                return true;
            default:
                return false;
        }
    }

    private static void action(String name) {
        GlobalVar.GlobalVars().action(name, 0L);
    }
}
