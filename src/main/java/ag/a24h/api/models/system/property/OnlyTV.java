package ag.a24h.api.models.system.property;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * Kiosk mode: the app shows only full-screen TV. Stored as the boolean
 * preference "onlyTV"; the value list has "on" with id 0 and "off" with id 1.
 */
public class OnlyTV extends Name {
    private static final String PREF = "onlyTV";

    private OnlyTV(long id, String name) {
        super(id, name);
    }

    public static OnlyTV[] getStateList() {
        return new OnlyTV[]{
                new OnlyTV(0, WinTools.getString(R.string.state_value_on)),
                new OnlyTV(1, WinTools.getString(R.string.state_value_off))
        };
    }

    public static OnlyTV currentObject() {
        return getStateList()[isActive() ? 0 : 1];
    }

    /**
     * True while the kiosk mode is on.
     */
    public static boolean isActive() {
        return GlobalVar.GlobalVars().getPrefBoolean(PREF, false);
    }

    public static void set(boolean value) {
        GlobalVar.GlobalVars().setPrefBoolean(PREF, value);
    }

    @Override
    public boolean isSelect() {
        return getId() == currentObject().getId();
    }
}
