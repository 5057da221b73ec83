package ag.a24h.api.models.system.property;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * What the player does when a programme or film ends, as a settings value: the entries of
 * R.array.auto_play, whose index is the id kept in the "auto_playback" preference. Reading and
 * cycling the value is left to settings.AutoPlayback.
 */
public class AutoPlayback extends Name {
    private static final String PREF = "auto_playback";

    private AutoPlayback(long id, String name) {
        super(id, name);
    }

    public static AutoPlayback[] getAutoPlaybackList() {
        String[] names = WinTools.getContext().getResources().getStringArray(R.array.auto_play);
        AutoPlayback[] list = new AutoPlayback[names.length];
        for (int i = 0; i < names.length; i++)
            list[i] = new AutoPlayback(i, names[i]);
        return list;
    }

    public static AutoPlayback currentObject() {
        ag.a24h.api.models.settings.AutoPlayback current = ag.a24h.api.models.settings.AutoPlayback.currentObject();
        return new AutoPlayback(current.getId(), current.name);
    }

    /**
     * Moves to the next entry, wrapping to the first, and returns its id.
     */
    public static int next_value() {
        return ag.a24h.api.models.settings.AutoPlayback.next_value();
    }

    public static void set(int value) {
        GlobalVar.GlobalVars().setPrefInt(PREF, value);
    }

    @Override
    public boolean isSelect() {
        return getId() == currentObject().getId();
    }
}
