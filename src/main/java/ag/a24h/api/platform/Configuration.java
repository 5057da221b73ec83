/*
 * Holds the platform configuration fetched from the platform/configuration endpoint and serves it
 * through static getters. load() asks DataSource for the JSON, parses it with Gson into a new
 * Configuration, stores it in the static current field and then notifies the caller. Every getter
 * reads that shared field. Until a load succeeds, current is null, getCurrent returns null and the
 * other getters return built-in fallbacks. Several numeric getters also fall back when the loaded
 * value is 0. Parse failures reach the caller's onError as code -1 and failures to start the call
 * as -2.
 */
package ag.a24h.api.platform;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.GenericSignatureFormatError;

public class Configuration extends DataObject {
    private static final String TAG = "Configuration";

    /**
     * Last successfully parsed configuration, shared by every static getter; a failed parse leaves
     * the previous value in place.
     */
    private static Configuration current;

    public static Configuration getCurrent() {
        return current;
    }

    /**
     * One entry of the parental_duration list: a display name paired with an integer duration
     * exactly as the server sent it.
     */
    public static class ParentalDuration extends DataObject {
        @SerializedName("name")
        public String name;

        @SerializedName("duration")
        public int duration;
    }

    /**
     * Callback for load(): onLoad receives the newly stored configuration, and onError, inherited
     * from LoaderResult, receives every failure.
     */
    public interface load extends ResponseObject.LoaderResult {
        void onLoad(Configuration object);
    }

    @SerializedName("bouncing_interval")
    private int bouncingInterval;

    @SerializedName("stop_hls_migration")
    private boolean stopHLSMigration;

    @SerializedName("parental_duration")
    public ParentalDuration[] parentalDuration;

    @SerializedName("user_can_choose_timezone")
    public boolean userCanChooseTimezone;

    @SerializedName("default_timezone")
    public String defaultTimezone;

    @SerializedName("catchup_blackout_safe_area")
    public long catchupBlackoutSafeArea;

    @SerializedName("catchup_blackout_mattress_url")
    public String catchupBlackoutMattressUrl;

    @SerializedName("catchup_blackout_mattress_screenshot_url")
    public String catchupBlackoutMattressScreenshotUrl;

    @SerializedName("advertisement_connect_timeout")
    private int advertisementConnectTimeout;

    @SerializedName("advertisement_load_timeout")
    private int advertisementLoadTimeout;

    @SerializedName("transaction_timeout")
    private int transactionTimeout;

    @SerializedName("min_search_chars")
    private int minSearchChars;

    @SerializedName("push_on_display_time")
    private int pushOnDisplayTime;

    @SerializedName("playback_stat_report_interval")
    private int playbackStatReportInterval;

    /**
     * Returns null both before a load and when the server sent no list or an empty one, so callers
     * need only one null check.
     */
    public static ParentalDuration[] getParentalDuration() {
        if (current == null)
            return null;
        if (current.parentalDuration == null || current.parentalDuration.length == 0)
            return null;
        return current.parentalDuration;
    }

    public static long getCatchupBlackoutSafeArea() {
        if (current == null)
            return 0;
        return current.catchupBlackoutSafeArea;
    }

    public static String getCatchupBlackoutMattressScreenshotUrl() {
        if (current == null)
            return "";
        return current.catchupBlackoutMattressScreenshotUrl;
    }

    public static String getCatchupBlackoutMattressUrl() {
        if (current == null)
            return null;
        return current.catchupBlackoutMattressUrl;
    }

    /**
     * Defaults to true when nothing is loaded, while a loaded config that omits the key leaves
     * Gson's primitive default of false.
     */
    public static boolean getStopHLSMigration() {
        if (current == null)
            return true;
        return current.stopHLSMigration;
    }

    /**
     * Falls back to 1 only before a load; a loaded value of 0 is returned as is.
     */
    public static int getMinSearchChars() {
        if (current == null)
            return 1;
        return current.minSearchChars;
    }

    /**
     * Before a load this is 5 * 60 = 300; unlike the timeout getters below, a loaded 0 is passed
     * through rather than replaced.
     */
    public static int getBouncingInterval() {
        if (current == null)
            return 5 * 60;
        return current.bouncingInterval;
    }

    public static int getAdvertisementConnectTimeout() {
        if (current == null)
            return 10;
        return current.advertisementLoadTimeout == 0 ? 10 : current.advertisementLoadTimeout;
    }

    public static int getAdvertisementLoadTimeout() {
        if (current == null)
            return 5;
        return current.advertisementConnectTimeout == 0 ? 5 : current.advertisementConnectTimeout;
    }

    /**
     * Treats 0 as unset: a missing or zero transaction_timeout gives 5 * 12 = 60, the same value
     * used before a load.
     */
    public static int getTransactionTimeout() {
        if (current == null)
            return 5 * 12;
        return current.transactionTimeout == 0 ? 5 * 12 : current.transactionTimeout;
    }

    /**
     * Same zero-as-unset rule, with 60 * 60 = 3600 as the fallback.
     */
    public static int getPushOnDisplayTime() {
        if (current == null)
            return 60 * 60; //1 час
        return current.pushOnDisplayTime == 0 ? 60 * 60 : current.pushOnDisplayTime;
    }

    /**
     * No config or a zero value both give 30.
     */
    public static int getPlaybackStatReportInterval() {
        if (current == null)
            return 30;
        return current.playbackStatReportInterval == 0 ? 30 : current.playbackStatReportInterval;
    }

    /**
     * Two gates must both pass: the app's check_time_zone boolean resource, read from the context
     * on each call, and the server's user_can_choose_timezone flag; when the resource is false the
     * server flag is never consulted.
     */
    public static boolean canChooseTimezone() {
        if (
                !WinTools.getContext()
                        .getResources()
                        .getBoolean(R.bool.check_time_zone)
        )
            return false;
        if (current == null)
            return false;
        return current.userCanChooseTimezone;
    }

    /**
     * Fetches the configuration asynchronously; loaderOne may be null, in which case the result is
     * only stored in current.
     */
    public static void load(final load loaderOne) {
        ResponseObject.LoaderAll loader = new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String json) {
                try {
                    // current is assigned before the callback runs, so the callback and anything
                    // it triggers can already use the static getters.
                    current = new Gson().fromJson(json, Configuration.class);
                    if (loaderOne != null)
                        loaderOne.onLoad(current);
                } catch (JsonSyntaxException | NoSuchMethodError | NoSuchFieldError | GenericSignatureFormatError | NoClassDefFoundError ex) {
                    // Gson syntax errors and linkage errors during parsing are reported as code -1
                    // with the exception message, and current keeps its earlier value.
                    if (loaderOne != null)
                        loaderOne.onError(-1, new Message(new Message.Error(ex.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message mess) {
                // Transport or server errors from DataSource are forwarded with their own code and
                // message.
                if (loaderOne != null)
                    loaderOne.onError(code, mess);
            }
        };

        try {
            // If starting the request itself throws a linkage error, the caller gets code -2,
            // which tells it apart from a parse failure (-1).
            DataSource.call(new String[]{"platform", "configuration"}, loader, null, false);
        } catch (NoSuchMethodError | NoSuchFieldError ex) {
            ex.printStackTrace();
            if (loaderOne != null)
                loaderOne.onError(-2, new Message(new Message.Error(ex.getMessage())));
        }

    }
}
