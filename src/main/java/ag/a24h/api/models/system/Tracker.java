package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Parameters a stream gives for one external viewing counter ("tns", ...).
 */
public class Tracker extends DataObject {
    @SerializedName("tracker_type")
    public String trackerType;
    @SerializedName("params")
    public Map<String, String> params;
}
