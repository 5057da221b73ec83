package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * Maps an id of the older API (video, program, filter), as found in old deep links and
 * destinations, to the current content, row or row set id: GET external/{videos|programs|filters}/{id}.
 * Ids are decimal strings; a null id means there is no counterpart.
 */
public class External extends DataObject {

    public interface Load extends ResponseObject.LoaderResult {
        void onLoad(External external);
    }

    @SerializedName("content_id")
    public String content_id;

    @SerializedName("row_id")
    public String row_id;

    @SerializedName("rowset_id")
    public String rowset_id;

    public static void fromVideo(String id, Load load) {
        load("videos", id, load);
    }

    public static void fromProgram(String id, Load load) {
        load("programs", id, load);
    }

    public static void fromFilter(String id, Load load) {
        load("filters", id, load);
    }

    private static void load(String type, String id, final Load load) {
        DataSource.call(new String[]{"external", type, id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                External external;
                try {
                    external = new Gson().fromJson(json, External.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (load != null)
                        load.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (external == null)
                    external = new External();
                if (load != null)
                    load.onLoad(external);
            }

            @Override
            public void onError(int code, Message message) {
                if (load != null)
                    load.onError(code, message);
            }
        }, null);
    }
}
