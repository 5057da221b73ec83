package ag.a24h.api.models.system.property;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * Which player plays HLS: on picks ExoPlayer, off the platform MediaPlayer. Stored as the boolean
 * preference "player_type"; the value list has "on" with id 0 and "off" with id 1.
 */
public class PlayerType extends Name {
    private static final String PREF = "player_type";

    private PlayerType(long id, String name) {
        super(id, name);
    }

    public static PlayerType[] getStateList() {
        return new PlayerType[]{
                new PlayerType(0, WinTools.getString(R.string.state_value_on)),
                new PlayerType(1, WinTools.getString(R.string.state_value_off))
        };
    }

    public static PlayerType currentObject() {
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
