package ag.common.wrapper;

import ag.a24h.api.Message;
import ag.a24h.api.results.PingHost;

import android.util.Log;

/**
 * Network quality statistics: asks the server for the hosts to measure
 * (users/self/maintenance/ping/hosts) and lets each host TCP-ping itself and post its result
 * (PingHost.test). Runs when R.bool.check_pings is set (see HomeAtvFragment).
 */
public class PingWrapper extends Wrapper {
    private static final String TAG = PingWrapper.class.getSimpleName();

    public static void pingStat() {
        PingHost.load(new PingHost.PingHostResults.loadCallback() {
            @Override
            public void onLoad(PingHost.PingHostResults results) {
                if (results == null || results.results == null)
                    return;
                // TcpPing runs each ping in the background and PingHost posts the summary.
                for (PingHost host : results.results) {
                    if (host != null)
                        host.test();
                }
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "ping hosts: error " + code);
            }
        });
    }
}
