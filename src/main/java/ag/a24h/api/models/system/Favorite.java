package ag.a24h.api.models.system;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of the user's favourites (users/self/favorites): the mark itself plus the channel,
 * programme or video it points at.
 */
public class Favorite extends ag.a24h.api.models.system.property.Favorite {
    @SerializedName("channel")
    public Channel channel;
    @SerializedName("program")
    public Program program;
    @SerializedName("video")
    public Video video;

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Favorite favorite);
    }
}
