package ag.a24h.api.models.contents;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Cover pictures of a content in the two card shapes: vertical 2x3 and wide 16x9.
 */
public class ContentCover extends DataObject {
    @SerializedName("src_2x3")
    public String src2x3;
    @SerializedName("src_16x9")
    public String src16x9;
}
