package ag.common.wrapper;

import ag.common.tools.WinTools;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Whether Google Play services are usable on this device. Boxes without them get no Android TV
 * home-screen channels (see AndroidTVWrapper).
 */
public class GMSWrapper extends Wrapper {
    private static final String TAG = GMSWrapper.class.getSimpleName();

    /**
     * The result of the last check; null until gmsServer() or noGMS() has asked Play services.
     */
    private static Boolean available = null;

    /**
     * Asks Play services for their state (again) and returns whether they are usable.
     */
    public static boolean gmsServer() {
        boolean result = false;
        try {
            if (WinTools.getContext() != null) {
                int code = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(WinTools.getContext());
                Log.i(TAG, "isGooglePlayServicesAvailable: " + code);
                result = code == ConnectionResult.SUCCESS;
            }
        } catch (RuntimeException | NoClassDefFoundError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        available = result;
        return result;
    }

    public static boolean noGMS() {
        if (available == null)
            gmsServer();
        return !available;
    }
}
