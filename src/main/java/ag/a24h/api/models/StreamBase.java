/*
 * Holds a stream's playback URL and its server-side statistics record, and reports the playback
 * position by PATCH on users/self/stat/{stat.id}. update sends the position in seconds with a
 * preview flag and is throttled by the configured report interval and a 1.5 second gap. patch
 * sends a raw duration header and is throttled by a 15 second gap. Both paths need stat, share the
 * instance's lastPatchTime and parse the reply as a Stream for the optional loader.
 */
package ag.a24h.api.models;

import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.platform.Configuration;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class StreamBase extends DataObject {
    private static final String TAG = StreamBase.class.getSimpleName();

    /**
     * Last position sent or attempted; both update and patch compare against it to drop repeats.
     */
    private long lastPatchTime = 0L;

    public long startPosition = 0;
    public long startPositionOrigin = 0;

    public String url;

    public static StreamBase current = null;

    /**
     * Set by update while the player is full screen; reset through setNeedUpdate.
     */
    protected static boolean needUpdate = false;


    public String host() {
        if ( url != null)
            return Uri.parse(url).getHost();
        return "";
    }
    public void update(long time, boolean bPreview) {
        update( time, bPreview, null);
    }

    public static boolean getNeedUpdate() {
        return needUpdate;
    }
    /**
     * Returns the value just stored.
     */
    public static boolean setNeedUpdate(boolean val) {
        return needUpdate = val;
    }
    /**
     * Static, so the 1500 ms gap in update applies across all stream instances.
     */
    static long callTime = 0;

    /**
     * lastPatchTime is a position in milliseconds. A non-preview call is skipped when it is less
     * than the report interval (seconds times 1000) past the last sent position: with interval 30,
     * last 100000 and new 120000, the gap is 20000 < 30000 and the call returns. Preview calls
     * bypass both checks.
     */
    public void update(long lastPatchTime, boolean bPreview,  Stream.LoaderOne  loader ) {
        if (stat == null)
            return;

        if (!bPreview && (lastPatchTime - this.lastPatchTime) < Configuration.getPlaybackStatReportInterval() * 1000L) {
            return;
        }
        if (!bPreview && System.currentTimeMillis() - callTime < 1500 )
            return;

        callTime = System.currentTimeMillis();

        this.lastPatchTime = lastPatchTime;

        if (ScreenState.isFullScreen())
            needUpdate = true;

        Metrics.playbackUpdate(stat.id, lastPatchTime);

        // Converts to seconds (125400 ms becomes 125) and marks the report as preview whenever the
        // player is not full screen, whatever bPreview was.
        UpdateObject object = new UpdateObject(lastPatchTime, !ScreenState.isFullScreen());

        HashMap<String, String> headers  = new HashMap<>();
        // The header carries the same seconds value as the body.
        headers.put( "duration", String.valueOf( object.duration ) );

        DataSource.patch( new String[]{ "users", "self", "stat", this.stat.id }, new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String result) {
                try{
                    Stream stream = new Gson().fromJson(result, Stream.class);
                    if( loader != null )
                        loader.onLoad(stream);
                }
                catch( OutOfMemoryError | IllegalStateException | JsonSyntaxException | TypeNotPresentException e ) {
                    if( loader != null ) loader.onError( -1, new Message(new Message.Error( e.getMessage())));
                }
            }
            @Override
            public void onError(int code, Message message) {
                if( loader != null )
                    loader.onError(code, message);
            }
        },object, headers );

    }


    /**
     * Static, so the 15 second gap in patch is shared by every instance.
     */
    static long lastTimeCall = 0;
    /**
     * timestamp is sent as given, without the division by 1000 that update applies.
     */
    public void patch( Long timestamp,Stream.LoaderOne  loader ) {
        try{
            if (stat == null)
                return;
            if (timestamp < 30) // блокируем все непонятные таги
                return;
            if (lastPatchTime == timestamp )
                return;

            // Stored before the rate check, so a timestamp dropped by the 15 second gap still
            // counts as sent, and the same value retried later is ignored by the equality check.
            this.lastPatchTime = timestamp;
            long curentTime = System.currentTimeMillis();
            if( curentTime - lastTimeCall < 15 * 1000L ) {
                Log.i(TAG,"Stream patch:" + timestamp + " date lastTimeCall: " + TimeFunc.fullDate().format(curentTime) + " skip");
                return;
            }
            lastTimeCall = curentTime;

HashMap<String, String> headers  = new HashMap<>();

headers.put( "duration", String.valueOf( timestamp ) );

// No body object is passed here, unlike update; the position travels only in the duration header.
DataSource.patch( new String[]{ "users", "self", "stat", this.stat.id }, new ResponseObject.LoaderAll(){
    @Override
    public void onLoad(String result) {
        try {
            Stream stream = new Gson().fromJson(result, Stream.class);
            loader.onLoad(stream);
        } catch (OutOfMemoryError | IllegalStateException | JsonSyntaxException e) {
            if (loader != null)
                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
    }

    @Override
    public void onError(int code, Message message) {
       loader.onError(code, message);
    }
},headers );
        }catch( JsonSyntaxException e) {
            if(  loader != null )
                loader.onError( -1, new Message(new Message.Error( e.getMessage())));
        } catch (OutOfMemoryError e) {
            if(  loader != null )
                loader.onError( -1, new Message(new Message.Error( e.getMessage())));
        }

    }

    @SerializedName(value = "stat")
    public Stat stat;

    /**
     * Body of the update PATCH, with duration held in seconds.
     */
    public static class UpdateObject extends JObject {

        @SerializedName(value = "duration")
        public long duration;

        @SerializedName(value = "preview")
        public boolean preview;

        public UpdateObject(long duration, boolean preview) {
            this.duration = duration / 1000;
            this.preview = preview;
        }

        public long getId() {
            return 0;
        }
    }

    /**
     * Server statistics record; its id names the resource that both PATCH calls target, and a null
     * stat turns reporting off.
     */
    public static class Stat extends DataObject {
        @SerializedName(value = "id")
        public String id;
    }

}
