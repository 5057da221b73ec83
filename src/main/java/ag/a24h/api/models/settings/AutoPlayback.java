/*
 * Cycles and reports the auto-playback choice, stored in the "auto_playback" preference as an
 * index into the auto_play string array; next_value advances it and currentObject pairs the stored
 * index with its label.
 */
package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

public class AutoPlayback extends DataObject {

    @SerializedName("id")
    private final int id;
    @SerializedName("name")
    public final String name;

    @Override
    public long getId() {
        return id;
    }

    private AutoPlayback(int id, String name) {
        this.id = id;
        this.name = name;
    }

    private static int current () {
        return GlobalVar.GlobalVars().getPrefInt("auto_playback", 0);
    }

    private static void set (int auto_playback)
    {
        GlobalVar.GlobalVars().setPrefInt("auto_playback", auto_playback);
    }

    public static int next_value() {
        String[] quality = WinTools.getContext().getResources().getStringArray(R.array.auto_play);
        // Wraps past the last label back to 0; for example, index 2 with 3 labels becomes 0.
        int current = (current() + 1) % quality.length;
        set(current);
        return current;
    }

    public static AutoPlayback currentObject() {
        int auto_playback = GlobalVar.GlobalVars().getPrefInt("auto_playback", 0);
        String[] quality = WinTools.getContext().getResources().getStringArray(R.array.auto_play);
        // The stored index is used directly, so it must lie within the array or the lookup throws.
        return new AutoPlayback(auto_playback, quality[auto_playback]);
    }
}
