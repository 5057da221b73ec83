package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * One picture of a model: its kind (poster, wide, icon, ...), address and aspect ratio ("2x3",
 * "16x9").
 */
public class Image extends DataObject {
    @SerializedName("type")
    public String type;
    @SerializedName("src")
    public String src;
    @SerializedName("ar")
    public String ar;
}
