package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A picture the image server scales on request (w and h query parameters), with the size in TV
 * points it is meant to be shown at.
 */
public class ImageScale extends DataObject {
    @SerializedName("src")
    public String src;
    @SerializedName("tv_width_pt")
    public int tvWidthPT;
    @SerializedName("tv_height_pt")
    public int tvHeightPT;

    /**
     * The unscaled address.
     */
    public String getValue() {
        return src;
    }

    /**
     * Address scaled to the width; the height follows the aspect ratio.
     */
    public String getUrl(int width) {
        if (src == null) return "";
        return src + (src.contains("?") ? "&" : "?") + "w=" + width;
    }

    public String getUrl(int width, int height) {
        if (src == null) return "";
        return getUrl(width) + "&h=" + height;
    }
}
