package ag.a24h.api.results;

import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A list answer wrapped in an object: {"results": [...]}. Subclasses fix the element type, e.g.
 * PingHostResults extends MainResults<PingHost>, so Gson can parse them.
 */
public class MainResults<T> extends ResponseObject {

    @SerializedName("results")
    public T[] results;
}
