/*
 * Gson model of an advertising configuration. It holds banner lists for the pre-roll, mid-roll,
 * post-roll and post-pause slots, overall and per-stream-type limits, a period and a VAST logging
 * flag. One instance can be kept process-wide through setCurrent and getCurrent, and logVast()
 * reads its flag from that instance. Banner pairs a URL with an alias map that getUrl uses to
 * translate a stream type.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class AdLinks extends DataObject {

    private static final String TAG = "AdLinks";
    /**
     * Shared by all callers and null until setCurrent is called; setCurrent(null) clears it again.
     */
    private static AdLinks current;
    @SerializedName("humanId")
    public Integer humanId;

    @SerializedName("pre_roll")
    public Banner[] pre_roll;

    @SerializedName("mid_roll")
    public Banner[] mid_roll;

    @SerializedName("post_roll")
    public Banner[] post_roll;

    @SerializedName("post_pause_roll")
    public Banner[] post_pause_roll;

    @SerializedName("max_advertising")
    public int maxAdvertising;


    @SerializedName("allow_disable")
    public boolean allow_disable;

    @SerializedName("max_advertising_per_stream_type")
    public HashMap<String,Integer> maxAdvertisingPerStreamType;

    @SerializedName("period")
    public int period;


    @SerializedName("log_vast")
    public boolean logVast;

    public AdLinks test(){
        return new AdLinks();
    }

    public class MidRoll extends DataObject {

        @SerializedName("url")
        public Banner[] url;

        @SerializedName("marks")
        public long[] marks;
    }

    public static boolean logVast(){
        // Falls back to false when no configuration has been set.
        if ( current != null ) return current.logVast;
        else return false;
    }

    public static void setCurrent(AdLinks current) {
        AdLinks.current = current;
    }
    public static AdLinks getCurrent() {
        return current;
    }

    public static class Banner extends DataObject{

        @SerializedName("url")
        public String url;

        /** Returns the alias for the given stream type, or the stream type itself if there is none. */
        public String getUrl(String streamType){
            // Entries are scanned for a key equal to streamType. For example, with aliases {"hls":
            // "a"}, getUrl("hls") gives "a" and getUrl("dash") gives "dash". The url field is not
            // consulted.
            for(Map.Entry<String, String> entry : aliases.entrySet()) {
                if ( entry.getKey().equals(streamType) ){
                    return entry.getValue();
                }
            }

            return streamType;
        }

        @SerializedName("aliases")
        public Map<String, String> aliases;

        Banner( String url, Map<String,String> aliases){
            this.url = url;
            this.aliases = aliases;
        }
    }
}
