package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Logo set of a channel or library: the logo on colour, dark and light backgrounds, and a
 * background picture.
 */
public class Cover extends DataObject {
    @SerializedName("color_bg")
    public String color_bg;
    @SerializedName("dark_bg")
    public String dark_bg;
    @SerializedName("light_bg")
    public String light_bg;
    @SerializedName("bg")
    public String bg;
}
