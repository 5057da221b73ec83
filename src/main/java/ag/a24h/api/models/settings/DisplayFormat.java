package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * How the picture fills the screen. The id is what the players switch on: 1 keeps the original
 * aspect ratio, 2 zooms, 3 stretches to the whole screen, 4 keeps the original aspect with side
 * margins. The key is the device setting value the server knows ("original", "zoom", "wide",
 * "letterbox"); the names are the entries of R.array.display_format in id order. The id is kept in
 * the "display_format" preference; 3 is the default.
 */
public class DisplayFormat extends Name {
    private static final String PREF = "display_format";
    private static final int DEFAULT = 3;
    private static final String[] KEYS = {"original", "zoom", "wide", "letterbox"};

    public final String key;

    private DisplayFormat(int id, String key, String name) {
        super(id, name);
        this.key = key;
    }

    public String getHumanName() {
        return getName();
    }

    public static DisplayFormat[] getList() {
        String[] names = WinTools.getContext().getResources().getStringArray(R.array.display_format);
        DisplayFormat[] list = new DisplayFormat[KEYS.length];
        for (int i = 0; i < KEYS.length; i++)
            list[i] = new DisplayFormat(i + 1, KEYS[i], i < names.length ? names[i] : KEYS[i]);
        return list;
    }

    /**
     * The stored format; an unknown stored id gives the default.
     */
    public static DisplayFormat displayType() {
        int id = GlobalVar.GlobalVars().getPrefInt(PREF, DEFAULT);
        DisplayFormat[] list = getList();
        for (DisplayFormat format : list)
            if (format.getId() == id) return format;
        return list[DEFAULT - 1];
    }

    public static void setDisplayFormat(long id) {
        GlobalVar.GlobalVars().setPrefInt(PREF, (int) id);
    }

    /**
     * Takes the format from a device setting value; an unknown key leaves the stored one.
     */
    public static void parseDisplayType(String key) {
        for (int i = 0; i < KEYS.length; i++)
            if (KEYS[i].equals(key)) setDisplayFormat(i + 1);
    }

    /**
     * Stores the next format, 4 wrapping to 1, and returns its id.
     */
    public static int next_value() {
        int next = (int) displayType().getId() % KEYS.length + 1;
        setDisplayFormat(next);
        return next;
    }

    @Override
    public boolean isSelect() {
        return getId() == displayType().getId();
    }
}
