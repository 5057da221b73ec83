package ag.a24h.api.models.system.property;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * The favourite mark of a channel, programme or content: the id of the user's favourites entry
 * (needed to delete it) and its place in the favourites order.
 */
public class Favorite extends DataObject {
    @SerializedName("id")
    public String id;
    @SerializedName("priority")
    public int priority;

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Favorite favorite);
    }
}
