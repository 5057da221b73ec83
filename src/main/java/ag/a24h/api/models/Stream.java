/*
 * Models a playable stream as parsed by Gson from the server response, and picks which of its
 * delivery URLs the player uses. The choice depends on a stream type stored as the integer
 * preference "stream_type". StreamType supplies the list of available types. init() copies the
 * matching field (local, local_low, hls and so on) into the inherited url, after which http links
 * and an hls fallback may override it. Static state is shared app-wide: Stream.current is the
 * stream that the static screenshot and DRM queries read, and StreamType keeps its list in static
 * fields built on first use.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.drm.DRMData;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Tracker;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.data.ValueSelect;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class Stream extends StreamBase {
    private static final String TAG = Stream.class.getSimpleName();
    /**
     * Hides StreamBase.current, so setCurrent changes this field and not the base-class one;
     * hasScreenShort and isDRM return false while it is null.
     */
    public static Stream current = null;

    public static void setCurrent(Stream current) {
        Stream.current = current;
    }

    public ScreenShot screenShots;

    public static boolean hasScreenShort() {
        if( current != null )
            return current.hasCurrentScreenShort();
        return false;
    }

    public static boolean isDRM(){
        return ( current != null && current.drm != null );
    }

    /**
     * True when any preview image source exists, checked in order: screenshotURL, the DRM
     * thumbnail URL, then img.
     */
    public boolean hasCurrentScreenShort() {
        if( screenshotURL != null )
            return true;
        else if( drm != null && drm.thumbUrl != null )
            return true;
        else
            return img != null;
    }

    @SerializedName("packshots")
    public PackShot[] packShots;

    /**
     * Fetches the URL in screenshotTimings and parses the reply as a ScreenShot. When
     * screenshotTimings is null nothing is requested and the loader is never called, so callers
     * must not wait on it.
     */
    public void loadScreenShot(ScreenShot.Loader loader){
        if( screenshotTimings != null ){
            DataSource.load( screenshotTimings, new ResponseObject.LoaderAll(){
                @Override
                public void onLoad(String result) {
                    try {
                        // Parsing happens inside the callback, so a JsonSyntaxException or
                        // IllegalStateException reaches the loader as error code -1 instead of
                        // being thrown.
                        ScreenShot screenShot = new Gson().fromJson(result, ScreenShot.class);
                        if( loader != null ) loader.onLoad(screenShot);
                    } catch (JsonSyntaxException | IllegalStateException e) {
                            if( loader != null ) loader.onError( -1, new Message(new Message.Error( e.getMessage())));
                    }
                }
                @Override
                public void onError(int code, Message message) {
                    // Request errors pass through with their original code and message.
                    if( loader != null ) loader.onError(code, message);
                }
            } );
        }
    }

    /**
     * False for both a missing and an empty array.
     */
    public boolean havePackShots() {
        return (packShots != null && packShots.length > 0);
    }
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Stream stream);
    }

    @SerializedName("stream_info")
    public String streamInfo;

    @SerializedName(value = "http")
    String http;

    @SerializedName(value = "http_low")
    String http_low;

    @SerializedName(value = "hls")
    public String hls;

    @SerializedName(value = "hls_mbr")
    public String hls_mbr;

    @SerializedName(value = "img")
    public String img;

    @SerializedName(value = "multicast")
    public String multicast;

    @SerializedName(value = "local")
    String local;

    @SerializedName(value = "local_low")
    String local_low;

    @SerializedName(value = "drm")
    public DRMData drm;

    @SerializedName(value = "trackers")
    public Tracker[] trackers;

    @SerializedName(value = "ad")
    public AdLinks adLinks;

    @SerializedName(value = "type")
    public String type;

    @SerializedName(value = "src")
    public String imgSrc;

    @SerializedName("screenshot_url")
    public String screenshotURL;

    @SerializedName("screenshot_timings")
    public String screenshotTimings;

    @SerializedName(value = "config")
    public Config config;

    /**
     * Stays live until setStreamContent is called.
     */
    protected StreamContent streamContent = StreamContent.live;
    /**
     * Sets adLinks.maxAdvertising from the per-type map using str as the key; a key absent from
     * the map gives 0, e.g. map {"vod": 2} with str "live" yields 0. Nothing changes when adLinks
     * or its map is null.
     */
    public void updateAdLinks(String str){
        if( adLinks != null && adLinks.maxAdvertisingPerStreamType != null ) {
            Integer iCount = adLinks.maxAdvertisingPerStreamType.get(str);
            adLinks.maxAdvertising = iCount == null ? 0 : iCount.intValue();
        }
    }

    public void setStreamContent(StreamContent streamContent) {
        this.streamContent = streamContent;
    }
    public StreamContent getStreamContent() {
        return this.streamContent;
    }


    public static class Config extends DataObject {

        @SerializedName("android_tv")
        public String androidTV;

        @SerializedName("android_tv_vlight")
        public String androidTvVlight;

        @SerializedName("android_mobile")
        public String androidMobile;

        @SerializedName("android_mobile_vlight")
        public String androidMobileVlight;

    }

    /**
     * True only when config.androidTV is non-null and non-empty.
     */
    public boolean isValvoro(){
        return ( config != null && config.androidTV != null && !config.androidTV.isEmpty() );
    }

    /**
     * Every "https:" in the url becomes "http:". Returns an empty string under the same conditions
     * in which isValvoro is false.
     */
    public String valvoroUrl(){
        if( config != null && config.androidTV != null && !config.androidTV.isEmpty() )
            return config.androidTV.replace("https:", "http:");
        return "";
    }

    /**
     * Returns config.androidTvVlight, or an empty string when config or the value is null or
     * empty; unlike valvoroUrl, no scheme rewrite is applied.
     */
    public String valvoroVLight() {
        if (config != null && config.androidTvVlight != null && !config.androidTvVlight.isEmpty() )
            return config.androidTvVlight;
        return "";
    }

    static public class ScreenShot extends DataObject {

        @SerializedName("seek_points")
        public long[] seekPoints;

        /**
         * Negative indexes clamp to 0 and indexes past the end give -1: with seekPoints {10, 20},
         * get(-3) is 10, get(1) is 20 and get(2) is -1; an empty array gives -1 for every index.
         */
        public long get(int index) {
            if (index < 0)
                index = 0;
            if (index >= seekPoints.length)
                return -1;
            return seekPoints[index];
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(ScreenShot screenShots);
        }
    }

    public static class PackShot extends DataLongObject {
        @SerializedName("use")
        public String use;

        @SerializedName("type")
        public String type;

        @SerializedName("url")
        public String url;

        @SerializedName("duration")
        public long duration;
    }

    /**
     * Stores Id as the "stream_type" preference, asks the player to refresh through the
     * "update_player" action and calls Auth.updateSettings. It returns without these side effects
     * only when the resolved type already has this Id and a positive value is stored, so an unset
     * preference (read as 0) is always written.
     */
    public static void setStreamType( long Id) {
        if( Stream.streamType().getId() == Id && GlobalVar.GlobalVars().getPrefInt("stream_type", 0) > 0 ) {
            Stream.streamType();
            return;
        }
        Log.i( TAG, "setStreamType: " + Id);
        GlobalVar.GlobalVars().setPrefInt("stream_type", (int)Id );
        GlobalVar.GlobalVars().action("update_player", 0L);
        Auth.updateSettings(  );
        Stream.streamType();
    }

    /**
     * Stores the id of the first type whose key equals key; an unknown key leaves the preference
     * unchanged. Unlike setStreamType, it fires no player update.
     */
    public static void parseStreamType(String key) {
        StreamType[] streamList = StreamType.getStreamList();
        for( StreamType streamType : streamList ) {
            if (streamType.key.equals(key)) {
                GlobalVar.GlobalVars().setPrefInt("stream_type", (int) streamType.getId() );
                return;
            }
        }
    }

    /**
     * Resolves the preference (default 1) to a StreamType; an id not in the list falls back to the
     * list's first entry, which is id 3 ("local") in the built-in list.
     */
    public static StreamType streamType(){
        int  streamTypeId = GlobalVar.GlobalVars().getPrefInt("stream_type", 1);
        StreamType[] streamList = StreamType.getStreamList();
        for ( StreamType st : streamList ) {
            if (st.getId() == streamTypeId)
                return st;
        }
        return streamList[0];
    }


    /**
     * A selectable delivery mode: a numeric id, a key matched by init() and Trailers.stream, and
     * string resource ids for its display name and description.
     */
    public static class StreamType extends Name implements ValueSelect {

        @SerializedName(value = "humanName")
        public final int humanName;
        @SerializedName(value = "description")
        final int description;
        @SerializedName(value = "key")
        public final String key;
        @SerializedName(value = "name")
        public final String name;



        @SerializedName(value = "arh_key")
        public String arhKey;

        /**
         * Static cache of the type list; setList both replaces it and marks it initialised, so a
         * list installed from outside is what getStreamList returns.
         */
        static boolean bInitList = false;
        static StreamType[] list = null;

        /**
         * Returns arhKey instead of key only when authID is non-zero and arhKey is set.
         */
        public String getKey( long authID ){
            if(  authID != 0 && arhKey != null )
                return arhKey;
            return key;
        }

        /**
         * humanName and description hold string resource ids, resolved against the current context
         * on each call.
         */
        public String getName() {
            return WinTools.getContext().getString(humanName);
        }

        public String getDescription() {
            return WinTools.getContext().getString(description);
        }

        public StreamType(int Id, String name, String key, int humanName, int description, String arh_key ) {
            this(Id, name, key, humanName, description);
            arhKey = arh_key;
        }
            public StreamType(int Id, String name, String key, int humanName, int description )
            {
                super(Id, name);

                this.humanName = humanName;
                this.key = key;
                this.name = name;
                this.description = description;
            }

            public static void setList(StreamType[] list) {
                bInitList = true;
                StreamType.list = list;
            }

            /**
             * Compares against the raw preference rather than a resolved type, so a stored id
             * missing from the list selects no entry.
             */
            public boolean isSelect() {
                return this.getId() == Stream.StreamType.currentType();
            }


            /**
             * On the first call, builds the three built-in types (ids 3, 2, 1 for local,
             * local_low, hls) and installs them with setList; later calls return the cached array.
             */
            public static StreamType[] getStreamList() {
            if (!bInitList) {
                list = new StreamType[] {
                    new StreamType( 3, WinTools.getString(R.string.stream_udp), "local", R.string.stream_udp_humanName, R.string.stream_udp_description),
                    new StreamType( 2, WinTools.getString(R.string.stream_udp_compress), "local_low",  R.string.stream_udp_compress_humanName, R.string.stream_udp_compress_description),

                    new StreamType( 1, WinTools.getString(R.string.stream_hls), "hls", R.string.stream_hls_humanName, R.string.stream_hls_description),
                };
                setList(list);
                if (WinTools.getActivity() != null)
                    bInitList = true;
            }
            return list;
        }

        public static int currentType(){
            return GlobalVar.GlobalVars().getPrefInt("stream_type", 1);
        }

        public static StreamType current(){
            return StreamType.get( GlobalVar.GlobalVars().getPrefInt("stream_type", 1) );
        }

        /**
         * Turns every type into a plain Name carrying its localised display name, in list order.
         */
        public Name[] getList() {

            ArrayList<Name> nameList = new ArrayList<Name>();

            for( StreamType streamType : getStreamList() )
                nameList.add( new Name( (int) streamType.getId(), streamType.getName() ) );

            return nameList.toArray( new Name[] {});
        }

        /**
         * An unknown id returns the first entry of the list.
         */
        public static StreamType get( int nId ){
            for( StreamType streamType : getStreamList() ){
                if( streamType.getId() == nId ) return streamType;
            }
            return list[0];
        }

        /**
         * Moves the stored type to the next one in list order, wrapping from last to first, and
         * applies it through setStreamType. On the built-in list [3, 2, 1], stored 3 gives 2, 2
         * gives 1, and 1 gives 3, because first starts at the last id, so a match on the first
         * pass picks list[0]. A stored id not in the list leaves last at list[0] and also yields
         * 3.
         */
        public static int next_value() {
            int  nId = GlobalVar.GlobalVars().getPrefInt("stream_type", 1);
            StreamType[] list = getStreamList();
            long first = list[list.length - 1].getId();
            long last = list[0].getId();
            for( StreamType streamType : list ) {
                if (nId == first) {
                    last = streamType.getId();
                    break;
                }
                first = streamType.getId();
            }
            setStreamType(last);
            return (int)last;
        }
    }

    /**
     * Returns the params of the first tracker whose trackerType equals the argument, or null when
     * there are no trackers or none match.
     */
    public Map<String, String> getTrackerParams( String trackerType ) {
        if (trackers != null)
            for ( Tracker tracker : trackers)
                if ( tracker.trackerType.equals(trackerType) )
                return tracker.params;
        return null;
    }

    /**
     * Must run after parsing and before url is read; the order of the steps sets precedence, and
     * hls_mbr replaces hls first so that both the hls case and the final fallback use it.
     */
    public void init() {
        // hls_mbr is preferred only for the hls type, on API levels above KitKat (19), and when
        // the use_mbr resource flag is true.
        if (streamType().key.equals( "hls") &&  Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && WinTools.getContext().getResources().getBoolean(R.bool.use_mbr))
            if (hls_mbr != null)
                hls = hls_mbr;

        // For multicast, local wins over multicast when present; a key with no case leaves url
        // unchanged.
        switch ( streamType().key ){
            case "multicast":       url = multicast; if ( local != null ) url = local; break;
            case "local":           url = local; break;
            case "local_low":       url = local_low; break;
            case "hls":             url = hls; break;
        }

        // http and then http_low override the type-based choice whenever present, so http_low wins
        // if both are set.
        if (http != null)
            url = http;
        if (http_low != null)
            url = http_low;

        // Last resort: with type local and no local or http links, for example, url becomes hls.
        if (url == null) {
            if (hls != null)
                url = hls;
        }

    }

}
