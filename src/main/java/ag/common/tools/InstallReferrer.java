/*
 * Reads the Play install referrer once per call, off the caller's thread, and passes it to
 * Device.device on the main thread. It returns at once when the "checkedInstallReferrer"
 * preference is true. The client is built on the caller's thread, its connection starts on a
 * single background thread, and the listener reads the referrer and ends the connection.
 */
package ag.common.tools;

import ag.a24h.api.Device;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class InstallReferrer {
    private static final String TAG = "ag.common.tools.InstallReferrer";
    private static final String prefKey = "checkedInstallReferrer";

    /**
     * One thread, so queued connection attempts run one after another.
     */
    private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    public static void checkInstallReferrer() {
        if (GlobalVar.GlobalVars().getPrefBoolean(prefKey, false)) return;

        try {
            // A RuntimeException or NoClassDefFoundError, for example when the referrer library is
            // absent at run time, is printed and the check is skipped.
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(WinTools.getContext()).build();
            backgroundExecutor.execute(() -> getInstallReferrerFromClient(referrerClient));
        }
        catch ( RuntimeException | NoClassDefFoundError e ) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the background executor; SecurityException or NullPointerException from
     * startConnection is printed and nothing is reported.
     */
    static void getInstallReferrerFromClient(final InstallReferrerClient referrerClient) {
        try {
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            ReferrerDetails response = null;
                            try {
                                // A RemoteException ends the connection and returns before
                                // anything is reported.
                                response = referrerClient.getInstallReferrer();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                referrerClient.endConnection();
                                return;
                            }
                            // Only an OK response reaches here; the other codes only close the connection.
                            InstallReferrer.trackInstallReferrer(response.getInstallReferrer());
                            referrerClient.endConnection();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            referrerClient.endConnection();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            referrerClient.endConnection();
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }
        catch (SecurityException | NullPointerException err ) { err.printStackTrace(); }
    }

    /**
     * The post runs on the main looper; if Device.device is null by then, the referrer is only
     * logged.
     */
    private static void trackInstallReferrer(String referrerUrl) {
        // Report the referrer on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "referrerUrl:" + referrerUrl);
                if( Device.device != null ) Device.device.referrerUrl(referrerUrl);
            }
        });
    }
}
