package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the playable items of the older videos API (a video and its episodes): the id and the
 * user's watch position.
 */
public class Play extends DataObject {
    @SerializedName("id")
    public int id;
    @SerializedName("history")
    public History history;

    @Override
    public long getId() {
        return id;
    }
}
