package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Watch position of a video or episode in the older videos API (users/self/history/{id}).
 */
public class History extends DataObject {
    @SerializedName("id")
    public long id;
    @SerializedName("seconds")
    public long seconds;

    @Override
    public long getId() {
        return id;
    }
}
