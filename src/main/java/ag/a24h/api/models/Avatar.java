package ag.a24h.api.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A profile picture to choose from (avatars/categories); its id is what a profile stores as
 * icon_avatar_id.
 */
public class Avatar extends DataObject {
    @SerializedName("id")
    public long id;
    @SerializedName("icon")
    public String icon;

    @Override
    public long getId() {
        return id;
    }
}
