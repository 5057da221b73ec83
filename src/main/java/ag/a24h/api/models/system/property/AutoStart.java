package ag.a24h.api.models.system.property;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * Whether the app starts itself after the device boots (read by AutoStartReceiver). Stored as the boolean
 * preference "auto_start"; the value list has "on" with id 0 and "off" with id 1.
 */
public class AutoStart extends Name {
    private static final String PREF = "auto_start";

    private AutoStart(long id, String name) {
        super(id, name);
    }

    public static AutoStart[] getStateList() {
        return new AutoStart[]{
                new AutoStart(0, WinTools.getString(R.string.state_value_on)),
                new AutoStart(1, WinTools.getString(R.string.state_value_off))
        };
    }

    public static AutoStart currentObject() {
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
