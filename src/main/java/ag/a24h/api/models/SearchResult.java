package ag.a24h.api.models;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * One hit of the older search screen: a video or a programme. id is the hit's position in the
 * result list.
 */
public class SearchResult extends DataObject {
    public int id;
    @SerializedName("video")
    public Video video;
    @SerializedName("program")
    public Program program;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(String text, SearchResult[] data);
    }

    @Override
    public long getId() {
        return id;
    }
}
