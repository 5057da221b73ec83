/*
 * Captures three media.omx JVM system properties, switches them between a live mode and a VOD
 * mode, and can put the captured values back. init() builds the single shared instance, which
 * saves the current values and then, when either Vendor check passes, forces all three to "1".
 * initVodProperty() sets them to "0" under the same checks, and restore() writes back the values
 * saved by init(). init() must run first, or restore() does nothing.
 */
package ag.a24h.system;

import ag.common.tools.Vendor;

import android.os.Build;
import android.util.Log;

import com.droidlogic.app.SystemControlManager;

import java.util.HashMap;

public class MediaState {
    private final static String TAG = "MediaState";
    private static SystemControlManager mSystemControl;
    /**
     * The same three keys are used by every read, write, log and restore in this class.
     */
    private static String systemProperties[] = {"media.omx.single_mode","media.omx.stream_mode","media.omx.display_mode"};
    /**
     * Holds each key's value as it was before the constructor forced it to "1", so restore()
     * returns to that earlier state and not to "1"; null is stored for unset keys.
     */
    private HashMap<String,String> values = new HashMap<String, String>();
    private static MediaState mediaState;

    public MediaState() {

        for (String key : systemProperties) {
            String value = System.getProperty(key);
            Log.i(TAG, key + ":" + value);
            values.put(key, value);
        }
        Log.i(TAG, "Build.MODEL:" + Build.MODEL +" res:" + Build.MODEL.contains("Vermax"));
        if( Vendor.isVermax() || Vendor.isSberValue() ) {
            System.setProperty("media.omx.display_mode", "1");
            System.setProperty("media.omx.single_mode", "1");
            System.setProperty("media.omx.stream_mode", "1");
        }
        showProperty();

    }

    /**
     * Builds a one-line dump with an unset key shown as a space, e.g. "media.omx.single_mode:1
     * media.omx.stream_mode:  media.omx.display_mode:0 ".
     */
    public static String getProperty() {
        StringBuilder sb = new StringBuilder();
        for (String key : systemProperties) {
            String value = System.getProperty(key);
            if (value == null) {
                value = " ";
            }
            sb.append(key).append(":").append(value).append(" ");
        }
        return sb.toString();
    }

    private void showProperty(){
        for (String key : systemProperties) {
            String value = System.getProperty(key);
            Log.i(TAG, key + ":" + value);
        }
    }

    public static void init(){
        // The instance is created only once, so later calls keep the values captured by the first
        // call.
        if(mediaState == null){
            mediaState = new MediaState();
        }
    }

    public static void restore() {
        if(mediaState == null) return;
        Log.i(TAG, "restore");
        for (String key : systemProperties) {
            String value = mediaState.values.get(key);
            // Keys that were unset at capture are skipped, so they keep whatever was set later
            // instead of being cleared.
            if (value != null) {
                System.setProperty(key, value);
            }
        }
    }

    public static void initVodProperty() {
        Log.i(TAG, "initVodProperty:" + Build.MODEL);
        if( Vendor.isVermax() || Vendor.isSberValue() ) {
            // Blanking is done only once init() has run; the final "0" values are written either
            // way.
            if(mediaState != null) {
                Log.i(TAG, "initVodProperty");
                System.setProperty("media.omx.single_mode", "");
                System.setProperty("media.omx.stream_mode", "");
                System.setProperty("media.omx.display_mode", "");
            }
            System.setProperty("media.omx.display_mode", "0");
            System.setProperty("media.omx.single_mode", "0");
            System.setProperty("media.omx.stream_mode", "0");
            if (mediaState != null) {
                mediaState.showProperty();
            }
        }
    }
}
