package ag.a24h.api.models.contents;

import ag.common.data.DataLongObject;

import com.google.gson.annotations.SerializedName;

/**
 * A recording of a content in a channel's archive: the schedule entry id, the channel and the
 * start time in seconds. content is set to the content whose sources listed it.
 */
public class CatchUp extends DataLongObject {
    @SerializedName("channel_id")
    public long channel_id;
    @SerializedName("start_at")
    public long start_at;

    public Content content;
}
