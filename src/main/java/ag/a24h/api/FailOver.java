package ag.a24h.api;

import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of GET failover on the reserve backend (R.string.use_fail_over_api), read by
 * FailOverChecker: whether the reserve mode is on, and the texts shown on entering and leaving it.
 */
public class FailOver extends ResponseObject {

    /**
     * True while the app runs on the reserve backend.
     */
    public static boolean isFailOver = false;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(FailOver failOver);
    }

    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("entrance_message")
    public String entranceMessage;

    @SerializedName("exit_message")
    public String exitMessage;

    public static void setFailOver(boolean failOver) {
        isFailOver = failOver;
    }
}
