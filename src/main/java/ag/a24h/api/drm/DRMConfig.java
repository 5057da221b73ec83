/*
 * Probes which DRM schemes from a fixed list the device supports and reports them as text.
 * selfCheck runs check on a new thread only when the check_drm boolean resource is true. check
 * empties supportStreams, then asks each DRMStream to test itself and keeps those whose callback
 * reports true. drmStatus joins the titles of whatever has been collected so far.
 */
package ag.a24h.api.drm;

import ag.a24h.Managers.RootManager;
import ag.a24h.R;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

public class DRMConfig {

    protected static final String TAG = DRMConfig.class.getSimpleName();

    protected static ArrayList<DRMStream> supportStreams = new ArrayList<>();

    protected static DRMStream[] streams = {
            new DRMStream("Widevine", "widevine"),
            new DRMStream("PlayReady", "playready")
    };

    public static void selfCheck(){
        if ( WinTools.getContext().getResources().getBoolean(R.bool.check_drm) ) {
            Thread t = new Thread(DRMConfig::check);
            t.start();
        }
    }

    protected static void check(){

        // Verify, class-initializer and class-definition errors are caught here, so a missing or
        // broken DRM class only prints a stack trace.
        try {
            long st = System.currentTimeMillis();

            Gson gson = new Gson();

            Log.i(TAG, "data: " + gson.toJson(streams));
            // Emptied first so that a repeated check cannot add the same scheme twice.
            supportStreams.clear();

            for (DRMStream d : streams) {
                d.test(s -> {
                    if ( s ) supportStreams.add( d );
                    Log.i(TAG, "check: " + d.name + " status: " + s + " time: " + (System.currentTimeMillis() - st));
                });
            }

        } catch (VerifyError | ExceptionInInitializerError | NoClassDefFoundError e){
            e.printStackTrace();
        }
    }

    public static String drmStatus(){
        StringBuilder sb = new StringBuilder();
        for (DRMStream s: supportStreams) {
            if ( sb.length() > 0 ) sb.append(", ");
            sb.append(s.getTitle());
        }
        // With nothing supported, a fixed text replaces the empty result. "(root)" follows with no
        // separator when RootManager.state() is true, e.g. "Widevine, PlayReady(root)".
        if ( sb.length() == 0 ) sb.append("НЕТ");

        if ( RootManager.state() ) sb.append("(root)");

        Log.i(TAG, "drmStatus: "+ sb);
        return sb.toString();
    }

}
