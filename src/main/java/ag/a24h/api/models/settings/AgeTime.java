/*
 * Provides the list of parental-control unlock durations and decides whether an unlock recorded at
 * some moment is still in force. getList builds the options once, from Configuration's parental
 * durations or from a built-in table, and caches them. current matches the duration held by
 * ParentalSettings against that list. accessTime is a shared static holding epoch seconds:
 * setAccessTime stamps it and clearAccessTime zeroes it. The access checks compare the seconds
 * elapsed since that stamp with the current option's minutes.
 */
package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.platform.Configuration;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AgeTime extends Name {
    @SuppressWarnings("unused")
    private static final String TAG = AgeTime.class.getSimpleName();
    /**
     * Preference key that setAgeTime(long) writes the chosen option id under.
     */
    private static final String AgeTime = "ageTimeMain";

    /**
     * Epoch seconds of the last unlock; 0 means no unlock is recorded.
     */
    private static long accessTime;

    /**
     * Length of the option in minutes; the checks multiply it by 60 to compare with elapsed
     * seconds.
     */
    @SerializedName("min")
    private final int min;
    public int getMin() {
        return min;
    }

    /**
     * Lazily built cache of options; it is null until the first getList call and again after
     * clear.
     */
    private static ag.a24h.api.models.settings.AgeTime[] list;

    private AgeTime(int id, String name, int min) {
        super(id, name);
        this.min = min;
    }

    public static void clear() { list = null; }

    public static ag.a24h.api.models.settings.AgeTime[] getList() {

        if (list == null) {
            // Configured entries are used only when the array is non-empty and its first entry has
            // a name; their ids are then their positions 0, 1, 2 and so on.
            if (Configuration.getParentalDuration() != null && Configuration.getParentalDuration().length != 0 &&
                Configuration.getParentalDuration()[0].name != null) {

                ArrayList<ag.a24h.api.models.settings.AgeTime> a = new ArrayList<>();
                for (Configuration.ParentalDuration parentalDuration : Configuration.getParentalDuration()) {
                    a.add(new ag.a24h.api.models.settings.AgeTime(a.size(), parentalDuration.name, parentalDuration.duration));
                }
                list = a.toArray(new ag.a24h.api.models.settings.AgeTime[0]);
            } else {
                // Built-in fallback; its ids do not follow list order, and the 0-minute option
                // comes first.
                list = new ag.a24h.api.models.settings.AgeTime[]{
                        new ag.a24h.api.models.settings.AgeTime(6, WinTools.getString(R.string.age_time_0), 0),
                        new ag.a24h.api.models.settings.AgeTime(5, WinTools.getString(R.string.age_time_5), 5),
                        new ag.a24h.api.models.settings.AgeTime(1, WinTools.getString(R.string.age_time_15), 15),
                        new ag.a24h.api.models.settings.AgeTime(2, WinTools.getString(R.string.age_time_30), 30),
                        new ag.a24h.api.models.settings.AgeTime(3, WinTools.getString(R.string.age_time_1h), 60),
                        new ag.a24h.api.models.settings.AgeTime(4, WinTools.getString(R.string.age_time_8h), 120),
                };
            }
        }
        return list;
    }


    @Override
    public boolean isSelect() { return this.min == ParentalSettings.duration(); }

    public static AgeTime current() {
        int time = ParentalSettings.duration();
        for (ag.a24h.api.models.settings.AgeTime ageTime : getList())
            if (ageTime.min == time)
                return ageTime;

        // With no match, the first option is returned; for example, a stored 45 with the fallback
        // table yields the 0-minute entry.
        return getList()[0];
    }

    public static long next_value() {
        // The id advances and wraps to 1: with 6 options, id 3 becomes 4 and id 6 becomes 6 % 6 +
        // 1 = 1.
        long nextId = current().getId() % getList().length + 1;
        setAgeTime(nextId);
        return nextId;
    }

    public static void setAgeTime(AgeTime age, Runnable runnable) {
        ParentalSettings.duration(age.min, runnable);
    }


    public static void setAgeTime(long age_id) {
        GlobalVar.GlobalVars().setPrefInt(AgeTime, (int) age_id);
        Auth.updateSettings();
    }


    /**
     * Elapsed seconds since the unlock are checked against the current option. For example, with
     * 15 minutes and an unlock 600 s ago, 600 > 900 is false.
     */
    public static boolean ageTimeAccess() {
        long time = System.currentTimeMillis() / 1000 - accessTime;
        long min = current().min;

        Log.i(TAG, "ageTimeAccess: " + time + " min: " + min + " accessTime: " +accessTime);

        // The 120-minute option passes only when no unlock is recorded, and the 0-minute option
        // passes after 30 seconds.
        if (min == 120) return accessTime == 0;
        else if (min == 0) return time > 30;
        else return time > min * 60;
    }

    /**
     * True when parental controls are on, channel restriction is set and the unlock window has run
     * out. Unlike ageTimeAccess it has no 0 or 120 special cases, and the 60L keeps the product in
     * long arithmetic.
     */
    public static boolean notAccess() {
        return  GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false) &&
                ParentalSettings.ageAgeAccess() &&
               System.currentTimeMillis() / 1000 - accessTime > current().min * 60L;
    }

    public static boolean notAccessProfile() {
        return  GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false) &&
                ParentalSettings.profileAccess() &&
                System.currentTimeMillis() / 1000 - accessTime > current().min * 60L;
    }

    /**
     * Same as the other checks, but gated by the "settingsAccess" preference rather than a device
     * flag.
     */
    public static boolean notAccessSettings() {
        return  GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false) &&
                GlobalVar.GlobalVars().getPrefBoolean("settingsAccess", false) &&
                System.currentTimeMillis() / 1000 - accessTime > current().min * 60L;
    }

    public static boolean notAccessCinema() {
        return  GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false) &&
                GlobalVar.GlobalVars().getPrefBoolean("ageAccessCinema") &&
                System.currentTimeMillis() / 1000 - accessTime > current().min * 60L;
    }


    public static void setAccessTime() {
        accessTime = System.currentTimeMillis() / 1000;
        Log.i(TAG, "accessTime: " + accessTime );
    }

    /**
     * Also drops the cached option list, so the next getList rebuilds it from the current
     * Configuration.
     */
    public static void clearAccessTime() {
        accessTime = 0;
        clear();
    }
}
