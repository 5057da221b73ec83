package ag.system;

import ag.a24h.R;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Whether the app can reach its API: a network is up and a TCP connection to the API host opens.
 * The result goes out as the actions "network_connection_error" (the error dialog opens) and
 * "network_connection_ok" (it closes, the start chain goes on). Once offline, the check repeats
 * until the API is reachable again.
 */
public class OnlineChecker {
    private static final String TAG = OnlineChecker.class.getSimpleName();
    private static final int CONNECT_TIMEOUT = 3000;
    private static final long RETRY_DELAY = 5000;

    private static boolean offline = false;
    private static boolean polling = false;

    /**
     * Checks and reports only a change: going offline, or coming back.
     */
    public static void checksOnline() {
        check(false, 0);
    }

    /**
     * Checks and reports the result in any case (after the user closed an error dialog); value
     * goes with the action.
     */
    public static void checksOnline(long value) {
        check(true, value);
    }

    private static void check(final boolean report, final long value) {
        new Thread(() -> {
            boolean online = isOnline();
            Log.i(TAG, "online: " + online);
            boolean wasOffline;
            synchronized (OnlineChecker.class) {
                wasOffline = offline;
                offline = !online;
            }
            if (online) {
                if (wasOffline || report)
                    action("network_connection_ok", value);
            } else {
                if (!wasOffline || report)
                    action("network_connection_error", value);
                poll();
            }
        }).start();
    }

    /**
     * While offline, one poller checks again every few seconds and reports the way back.
     */
    private static void poll() {
        synchronized (OnlineChecker.class) {
            if (polling)
                return;
            polling = true;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (OnlineChecker.class) {
                polling = false;
            }
            check(false, 0);
        }, RETRY_DELAY);
    }

    private static void action(final String name, final long value) {
        new Handler(Looper.getMainLooper()).post(() -> GlobalVar.GlobalVars().action(name, value));
    }

    private static boolean isOnline() {
        Context context = WinTools.getContext();
        if (context == null)
            return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null || !info.isConnected())
                    return false;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        String api = DataSource.getTransport().getApi();
        if (api == null || api.isEmpty())
            api = context.getString(R.string.apiUrl);
        try {
            URL url = new URL(api);
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.i(TAG, "not reachable: " + e.getMessage());
            return false;
        }
    }
}
