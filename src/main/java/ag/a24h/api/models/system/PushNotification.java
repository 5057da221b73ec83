/*
 * Holds a push notification as deserialized by Gson and decides whether it may be shown on this
 * device for the current user. access() first runs each Restriction in order, which compares the
 * app's version name or build number against a configured value. It then runs each Condition,
 * which matches the profile, vendor, provider, subscribed packet, user group or user state against
 * a list of values. Both kinds read global state (Profiles.current, Device.device, Users.user,
 * Billing, app resources) at call time, so the result depends on that state being loaded first.
 * The first check that fails stops evaluation and leaves its key in skipCondition for the caller
 * to read.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.Subscription;
import ag.common.data.DataObject;
import ag.common.tools.WinTools;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PushNotification extends DataObject {

    private static final String TAG = PushNotification.class.getSimpleName();

    /**
     * One membership test: the current value for key is looked up in values, and included decides
     * whether a hit lets the notification through (true) or blocks it (false).
     */
    public static class Condition extends DataObject {

        @SerializedName("key")
        public String key;

        @SerializedName("values")
        public String[] values;

        @SerializedName("included")
        public boolean included;

        /**
         * A match yields included and a miss yields !included, so included=false with values ["3"]
         * blocks only group 3. Keys whose data is missing return false, except profile_id and
         * profile_type, which break out to the final true. key must be non-null, since a switch on
         * a null String throws NullPointerException.
         */
        private boolean access() {
            switch (key) {
                case "profile_id":
                    if (Profiles.current != null && Profiles.current.profile != null)
                        return checkValue( String.valueOf(Profiles.current.profile.id) ) ?
                                included : !included;
                    break;
                case "profile_type":
                    if (Profiles.current != null && Profiles.current.profile != null)
                        return checkValue( String.valueOf(Profiles.current.profile.role) ) ?
                                included : !included;
                    break;
                case "vendor":
                    // The vendor is lower-cased before matching, so only lower-case entries in
                    // values can hit.
                    if (Device.device != null)
                        return checkValue( String.valueOf(Device.device.vendor).toLowerCase() ) ?
                                included : !included;
                    return false;
                case "provider_id":
                    if (Users.user != null && Users.user.provider != null)
                        return checkValue( String.valueOf(Users.user.provider.id ) ) ?
                                included : !included;
                    return false;
                case "packet_id":
                    // Passes on the first subscription whose packet id is listed, paused or not;
                    // with no match it yields !included, and a null subscription list yields
                    // false.
                    if (Billing.getInstance().getSubscriptions() != null) {
                        for (Subscription sub : Billing.getInstance().getSubscriptions()) {
                            if (sub.packet != null && !sub.isPaused)
                                Log.i(TAG, "notification_condition_skip_" + " packet:" + sub.packet.getId());
                            if (sub.packet != null && checkValue( String.valueOf(sub.packet.getId()) ) )
                                return included;
                        }
                        return !included;
                    }
                    return false;
                case "group":
                    if (Users.user != null) {
                        // The group is the last decimal digit of the user id, e.g. id 1234 gives
                        // "4"; a negative id gives a negative remainder such as "-4".
                        String ok = String.valueOf(Users.user.id % 10);
                        Log.i(TAG, "notification_group_" + " |groupID:" + ok);
                        return checkValue( ok ) ?
                                included : !included;
                    }
                    return false;
                case "user_state":
                    if (Users.user != null) {
                        String ok = Users.user.getUserState();
                        Log.i(TAG, "notification_condition_skip_" + " |userState:" + ok);
                        return checkValue( ok ) ?
                                included : !included;
                    }
                    return false;
                // Unknown keys are not evaluated: they pass when included is true and block
                // otherwise.
                default:
                    return included;
            }
            return true;
        }

        /**
         * Exact, case-sensitive match; values and each of its elements must be non-null, and an
         * empty array never matches.
         */
        private boolean checkValue(String val) {
            for (String v : values)
                if (v.equals(val))
                    return true;
            return false;
        }
    }

    /**
     * A version gate comparing this app's version name or build number with value, using the
     * operator named in typeOfComparison.
     */
    public static class Restriction extends DataObject {
        @SerializedName("key")
        public String key;

        /**
         * A single string, even though the JSON key is "values".
         */
        @SerializedName("values")
        public String value;

        @SerializedName("type_of_comparison")
        public String typeOfComparison;

        /**
         * app_version compares the versionName string resource as text, and app_build compares the
         * ver integer resource as a number; any other key passes. key must be non-null.
         */
        private boolean access() {
            Context context;
            switch (key) {
                case "app_version":
                    context = WinTools.getContext();
                    String name = context.getResources().getString(R.string.versionName);
                    return checkValue(name);
                case "app_build":
                    context = WinTools.getContext();
                    int ver = context.getResources().getInteger(R.integer.ver);
                    return checkValue(ver);
            }
            return true;
        }

        /**
         * Compares as text, not numerically: with value "2.5" and app "2.4", compareTo is
         * positive, so "low" passes (app at or below value) and "hi" fails (it needs the app above
         * value). Lexical order puts "1.10" before "1.9". An unknown comparison type fails.
         */
        private boolean checkValue(String val) {
            switch (typeOfComparison) {
                case "eq":
                    Log.i(TAG, String.format("eq %s = %s = %s", value, val, value.equals(val) ?
                            "true" : "false"));
                    return val.equals(value);
                case "low":
                    Log.i(TAG, String.format("low %s >= %s = %d", value, val, value.compareTo(val)));
                    return value.compareTo(val) >= 0;
                case "hi":
                    Log.i(TAG, String.format("hi %s < %s = %d", value, val, value.compareTo(val)));
                    return value.compareTo(val) < 0;
            }
            return false;
        }

        /**
         * value is parsed as a long, e.g. value "150" with build 140 passes "low" (150 >= 140) and
         * fails "hi", which needs a build above 150. A non-numeric value or an unknown comparison
         * type passes, unlike the text form.
         */
        private boolean checkValue(int val) {
            try {
                long valCompare = Long.parseLong(value);
                switch (typeOfComparison) {
                    case "eq":
                        Log.i(TAG, String.format("eq %d = %d = %d", valCompare, val, val == valCompare ? 1 : 0 ));
                        return val == valCompare;
                    case "low":
                        Log.i(TAG, String.format("low %d >= %d = %d", valCompare, val, valCompare >= val ? 1 : 0 ));
                        return valCompare >= val;
                    case "hi":
                        Log.i(TAG, String.format("low %d < %d = %d", valCompare, val, val < valCompare ? 1 : 0 ));
                        return valCompare < val;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    @SerializedName("id")
    public long id;

    @SerializedName("title")
    public String title;

    @SerializedName("action")
    public String action;

    @SerializedName("destination")
    public Destination destination;

    @SerializedName("body")
    public String body;

    @SerializedName("icon")
    public String icon;

    @SerializedName("video_preview")
    public String videoPreview;

    @SerializedName("icon_type")
    public int iconType;

    @SerializedName("restrictions")
    public Restriction[] restrictions;

    @SerializedName("conditions")
    public Condition[] conditions;

    @SerializedName("not_public")
    public Boolean notPublic = false;

    @SerializedName("time_start")
    public Date timeStart;

    @SerializedName("time_to_live")
    public Date timeToLive;

    /**
     * Empty until access() fails; it is written only on failure, so a later passing call leaves
     * the earlier key in place.
     */
    private String skipCondition = "";

    public String getSkipCondition() {
        return skipCondition;
    }

    /**
     * Every restriction and then every condition must pass, and null or empty arrays pass.
     * Restrictions run first, so a failing version gate is reported before any condition is
     * evaluated.
     */
    public boolean access() {
        if (restrictions != null && restrictions.length > 0)
            for (Restriction s :  restrictions)
                if (!s.access()) {
                    skipCondition = s.key;
                    return false;
                }

        if (conditions != null && conditions.length!= 0)
            for (Condition s :  conditions)
                if (!s.access()) {
                    skipCondition = s.key;
                    return false;
                }

        return true;
    }
}
