package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * Whether the player shows its debug overlay (stream, bitrate, codecs). Stored as the boolean
 * preference "show_playback_info"; the value list has "on" with id 0 and "off" with id 1.
 */
public class VideoDebugInfo extends Name {
    private static final String PREF = "show_playback_info";

    private VideoDebugInfo(long id, String name) {
        super(id, name);
    }

    public static VideoDebugInfo[] getStateList() {
        return new VideoDebugInfo[]{
                new VideoDebugInfo(0, WinTools.getString(R.string.state_value_on)),
                new VideoDebugInfo(1, WinTools.getString(R.string.state_value_off))
        };
    }

    public static VideoDebugInfo currentObject() {
        return getStateList()[GlobalVar.GlobalVars().getPrefBoolean(PREF, false) ? 0 : 1];
    }

    public static void set(boolean value) {
        GlobalVar.GlobalVars().setPrefBoolean(PREF, value);
    }

    @Override
    public boolean isSelect() {
        return getId() == currentObject().getId();
    }
}
