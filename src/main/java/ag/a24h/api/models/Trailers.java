/*
 * Represents a trailer and loads its playable stream. stream() requests trailers/{id}/stream and
 * picks url from the local, local_low or hls field according to the current stream type, falling
 * back to hls. It then makes the result Stream.current before handing it to the loader. getId maps
 * the server's string ids to small numbers for code that expects long ids.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Trailers extends DataObject {
    @SerializedName("id")
    public String id;

    /**
     * Shared by all instances; ids are numbered in first-seen order, e.g. "a" gets 0, "b" gets 1,
     * and "a" again gets 0.
     */
    static private final HashMap<String, Integer> idMap = new HashMap<String, Integer>();
    public static Stream currentTrailerStream = null;

    public static void setCurrentTrailerStream(Stream currentTrailerStream) {
        Trailers.currentTrailerStream = currentTrailerStream;
    }

    public long getId() {
        if( idMap.get(id ) == null )
            idMap.put(id, idMap.size());
        return  idMap.get(id );
    }

    public void stream(final Stream.LoaderOne loader ){
        DataSource.call( new String[]{"trailers", id, "stream"}, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String result) {
                try {
                    Stream stream = new Gson().fromJson(result, Stream.class);
                    // Only three type keys are handled here; multicast, http links and hls_mbr are
                    // not considered as in Stream.init, and an unmatched key leaves url as parsed.
                    if( stream != null ) {
                        switch ( Stream.streamType().key ){
                            case "local":           stream.url = stream.local; break;
                            case "local_low":       stream.url = stream.local_low; break;
                            case "hls":             stream.url = stream.hls; break;
                        }
                        if (stream.url == null) {
                            if (stream.hls != null)
                                stream.url = stream.hls;
                        }
                    }
                    // Runs even when parsing yields null, in which case Stream.current is cleared.
                    Stream.setCurrent(stream);
                    loader.onLoad(stream);
                } catch (JsonSyntaxException | OutOfMemoryError e) {
                    if( loader != null ) loader.onError( -1, new Message(new Message.Error( e.getMessage())));
                }
            }
            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null );
    }
}
