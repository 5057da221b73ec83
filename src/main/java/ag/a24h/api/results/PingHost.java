/*
 * Runs a network check against a list of hosts. load() fetches the hosts from
 * users/self/maintenance/ping/hosts and parses them with Gson into PingHostResults, whose entries
 * are PingHost objects each carrying a host name. For one entry, test() starts repeated single TCP
 * pings to port 80 while the app is active and collects their results in a shared list under a
 * lock. When the list reaches max entries, completeTest() summarises them into a ServerResult with
 * drop counts and min, max and median latency. It posts that summary to
 * users/self/maintenance/ping from a short-lived Looper thread and ignores the server's answer.
 */
package ag.a24h.api.results;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.qiniu.android.netdiag.Output;
import com.qiniu.android.netdiag.TcpPing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class PingHost extends DataObject {
    private static final String TAG = "PingHost";

    /**
     * Typed result list so Gson has a concrete class to parse the hosts response into PingHost
     * items.
     */
    public static class PingHostResults extends MainResults<PingHost> {

        public interface loadCallback extends ResponseObject.LoaderResult {
            void onLoad(PingHostResults results);
        }
    }

    public static void load(final PingHostResults.loadCallback loadCallback) {

        ResponseObject.LoaderAll loader = new ResponseObject.LoaderAll() {
            @Override
            public void onError(int error, Message mess) {
                if (loadCallback != null)
                    loadCallback.onError(error, mess);
            }

            @Override
            public void onLoad(String json) {
                PingHostResults items = null;
                // Any parse failure, whether syntax, number format, linkage or another runtime
                // exception, is reported as -1 with no message, and onLoad is then not called.
                try {
                    items = new Gson().fromJson(json, PingHostResults.class);
                } catch (JsonSyntaxException | NumberFormatException | NoSuchMethodError ex) {
                    if (loadCallback != null)
                        loadCallback.onError(-1, null);
                    return;
                } catch (RuntimeException | NoSuchFieldError ex) {
                    if (loadCallback != null)
                        loadCallback.onError(-1, null);
                    return;
                }

                if (loadCallback != null)
                    loadCallback.onLoad(items);
            }
        };

        // Sent empty; the request carries no extra parameters.
        HashMap<String, String> params = new HashMap<>();
        DataSource.call(new String[]{"users", "self", "maintenance", "ping", "hosts"}, loader, params, false);
    }

    /**
     * Name or address pinged by test() and reported back as cache_ip.
     */
    @SerializedName("host")
    public String host;

    /**
     * Payload posted after a test; the constructor puts -1 in both latency bounds as a sentinel
     * meaning no successful sample yet.
     */
    class ServerResult extends DataObject
    {
        @SerializedName("cache_ip")
        public String cacheIP;                 // адрес хоста (независимый от клиента)
        @SerializedName("client_ip")
        public String clientIP;                // внешний адрес клиента
        @SerializedName("local_timestamp")
        public long localTimestamp;        // локальное время клиента в момент времени отправки результата
        @SerializedName("max_latency")
        public long maxLatency;            // Int64    максимальное значения задержки при пинге
        @SerializedName("min_latency")
        public long minLatency;            // Int64    минимальное значение задержки при пинге
        @SerializedName("packets_dropped")
        public long packetsDropped;        // Int64    количество потерянных пакетов
        @SerializedName("packets_sent")
        public long packetsSent;           // Int64    количество отправленных пакетов
        @SerializedName("median_latency")
        public long medianLatency;

        ServerResult(String cacheIP, String client)
        {
            this.cacheIP = cacheIP;
            this.clientIP = client;
            // Whole seconds at the moment the summary is built, not when the pings started.
            this.localTimestamp = System.currentTimeMillis() / 1000;
            this.maxLatency = -1;
            this.minLatency = -1;
            this.packetsDropped = 0;
            this.packetsSent = 0;
        }

        /**
         * Posts this object to users/self/maintenance/ping; both callbacks are empty, so the
         * outcome is never observed and nothing is retried.
         */
        public void save() {
            ResponseObject.LoaderAll loader = new ResponseObject.LoaderAll() {

                @Override
                public void onError(int error, Message mess) {

                }

                @Override
                public void onLoad(String json) {
                }
            };

            DataSource.post(new String[]{"users", "self", "maintenance", "ping"}, loader, this, false);

        }
    }

    /**
     * Result count at which the collecting callback hands the list to completeTest.
     */
    int max = 11;

    /**
     * Does nothing without Users.network, since completeTest needs its remote address as
     * client_ip.
     */
    public void test() {
        if (Users.network == null)
            return;

        try {
            Log.i(TAG, "host:" + host);
            ArrayList<TcpPing.Result> results = new ArrayList<>();
            // Each pass starts one TcpPing run with a count of 1; passes made while
            // WinTools.isActive() is false start nothing, and if too many are skipped the list
            // never reaches max and no summary is sent.
            for (int i = 0; i <= max; i++)

                if (WinTools.isActive()) {

                    Trace trace = new Trace();

                    TcpPing.start(host, 80, 1, trace, it -> {
                        // Results can arrive from other threads, so the add and the size check
                        // happen under the list's lock; completeTest runs inside that lock at the
                        // single moment the size first equals max.
                        synchronized (results) {
                            Log.i(TAG, "host:" + results.size());
                            results.add(it);
                            if (results.size() == max) {
                                completeTest(results);
                            }
                        }
                    });
                }
        } catch (OutOfMemoryError | InternalError ex) {
            ex.printStackTrace();
        }
    }

    protected void completeTest(ArrayList<TcpPing.Result> results) {
        try {

            ServerResult serverResult = new ServerResult(this.host, Users.network.remote);
            Log.i(TAG, "host:" + results.size());
            if (results.size() == 0) {
                return;
            }
            // Orders results by avgTime from slowest to fastest, which the median pick below
            // relies on.
            Collections.sort(results, (a, b) -> a.avgTime < b.avgTime ? 1 : -1);

            ArrayList<TcpPing.Result> good = new ArrayList<>();

            // Counts are per ping result, not per packet: a result with any drop adds one to
            // packetsDropped, and any other adds one to packetsSent and feeds the min and max
            // bounds. For example, 11 results with 2 drops give packetsDropped 2 and packetsSent
            // 9.
            for (TcpPing.Result r : results) {
                if (r.dropped > 0)
                    serverResult.packetsDropped++;
                else {
                    good.add(r);
                    serverResult.packetsSent++;
                    if (serverResult.minLatency == -1 || serverResult.minLatency > r.minTime)
                        serverResult.minLatency = r.minTime;
                    if (serverResult.maxLatency == -1 || serverResult.maxLatency < r.maxTime)
                        serverResult.maxLatency = r.maxTime;

                }
            }

            // The median is the middle successful result in slowest-first order: with 9 good
            // results the index is 9 / 2 = 4, the fifth slowest. With none, medianLatency stays 0
            // and both bounds stay -1.
            if (good.size() > 0) {
                serverResult.medianLatency = good.get(good.size() / 2).avgTime;
            }

            // save runs on a new thread that prepares its own Looper, so Handler has a queue to
            // post to. Looper.loop() then keeps that thread running until save has run and the
            // looper quits.
            new Thread(() -> {
                try {
                    Looper.prepare();
                    new Handler().post(() -> {
                        serverResult.save();
                        Looper.myLooper().quitSafely();
                    });

                    Looper.loop();
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
            }).start();
        } catch (ConcurrentModificationException | OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sink for TcpPing's text output, which is only logged.
     */
    class Trace implements Output {

        @Override
        public void write(String s) {
            Log.i(TAG, "write:" + s);

        }
    }
}
