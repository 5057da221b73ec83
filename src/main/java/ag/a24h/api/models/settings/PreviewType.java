package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * Whether the home screen plays the selected item in the preview window. Stored as the boolean
 * preference "show_preview"; the value list has "on" with id 0 and "off" with id 1.
 */
public class PreviewType extends Name {
    private static final String PREF = "show_preview";

    private PreviewType(long id, String name) {
        super(id, name);
    }

    public static PreviewType[] getStateList() {
        return new PreviewType[]{
                new PreviewType(0, WinTools.getString(R.string.state_value_on)),
                new PreviewType(1, WinTools.getString(R.string.state_value_off))
        };
    }

    public static PreviewType currentObject() {
        return getStateList()[current() ? 0 : 1];
    }

    /**
     * True while previews are on.
     */
    public static boolean current() {
        return GlobalVar.GlobalVars().getPrefBoolean(PREF, true);
    }

    public static void set(boolean value) {
        GlobalVar.GlobalVars().setPrefBoolean(PREF, value);
    }

    @Override
    public boolean isSelect() {
        return getId() == currentObject().getId();
    }
}
