package ag.a24h.api.drm;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * DRM part of a stream answer: the DASH manifests per scheme and the thumbnail address of the
 * protected stream.
 */
public class DRMData extends DataObject {
    @SerializedName("dash_widevine")
    public DRMStream dashWidevine;
    @SerializedName("dash_playready")
    public DRMStream dashPlayready;
    @SerializedName("thumb_url")
    public String thumbUrl;

    /**
     * The stream of a scheme by its answer key ("dash_widevine", "dash_playready"); null for
     * other keys or when the answer has none.
     */
    public DRMStream get(String key) {
        switch (key) {
            case "dash_widevine":
                return dashWidevine;
            case "dash_playready":
                return dashPlayready;
            default:
                return null;
        }
    }
}
