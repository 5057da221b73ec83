/*
 * Gson model of the metrics config that exposes one flag, whether events are shown, read from the
 * "android-tv" section.
 */
package ag.counters.metrics;

import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

public class MetricsConfig extends ResponseObject {
    public interface Loader extends ResponseObject.LoaderResult
    {
        void onLoad(MetricsConfig data);
    }

    public static class MetricsAppConfig extends ResponseObject {
        @SerializedName("show_events")
        public Boolean showEvents;
    }

    @SerializedName("android-tv")
    public MetricsAppConfig androidTV;

    public boolean showEvents() {
        // Missing section or field defaults to true.
        if (androidTV == null || androidTV.showEvents == null) return true;
        return androidTV.showEvents;
    }
}
