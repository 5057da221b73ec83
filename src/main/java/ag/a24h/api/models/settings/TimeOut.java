/*
 * Represents video timeout options built from settings_video_timeout_array; each option's id is
 * the array value itself, labelled with a localized string. The "timeout" preference, default 3,
 * holds the selection; next_value advances it modulo the array length and getTimeoutList builds
 * one option per array value.
 */
package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimeOut extends Name {

    public TimeOut(int timeout) {
        // A value of 0 gets the empty-timeout label; any other value is formatted with its "hour"
        // declension.
        super(timeout,  timeout == 0 ?
                        WinTools.getContext().getResources().getString(R.string.settings_video_timeout_format_empty) :
                        WinTools.getContext().getResources().getString(R.string.settings_video_timeout_format, GlobalVar.decline((long)timeout, "hour")));
        // Records which string resource produced the label.
        nameId = timeout == 0 ? R.string.settings_video_timeout_format_empty : R.string.settings_video_timeout_format;
    }

    @Override
    public String getName() {
        // The label is rebuilt on each call, so it follows the current locale resources rather
        // than the text stored at construction.
        return getId() == 0 ?
                WinTools.getContext().getResources().getString(R.string.settings_video_timeout_format_empty) :
                WinTools.getContext().getResources().getString(R.string.settings_video_timeout_format, GlobalVar.decline(getId(), "hour"));
    }

    public static int next_value() {
        int[] timeout = WinTools.getContext().getResources().getIntArray(R.array.settings_video_timeout_array);
        // Wraps to 0 after the last position; for example, a stored 3 with 4 entries becomes 0.
        int current = (GlobalVar.GlobalVars().getPrefInt("timeout", 3) + 1) % timeout.length;
        setValue(current);
        return current;
    }
    @Override
    public boolean isSelect() {
        int currentTimeout = GlobalVar.GlobalVars().getPrefInt("timeout", 3);
        return this.getId() == currentTimeout;
    }

    public static TimeOut[] getTimeoutList() {
        ArrayList<TimeOut> timeouts = new ArrayList<>();
        for (int time : WinTools.getContext().getResources().getIntArray(R.array.settings_video_timeout_array))
            timeouts.add(new TimeOut(time));

        return timeouts.toArray(new TimeOut[]{});
    }


    /**
     * Falls back to 3 when GlobalVars is not available.
     */
    public static int current() { return  GlobalVar.GlobalVars() == null ? 3 : GlobalVar.GlobalVars().getPrefInt("timeout", 3); }

    public static void setValue(long value) {
        GlobalVar.GlobalVars().setPrefInt("timeout", (int)value);
    }


    @SerializedName("id")
    public int nameId;
    @SerializedName("key")
    public String key;
}
