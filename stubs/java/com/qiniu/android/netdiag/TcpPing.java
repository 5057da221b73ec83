// Stand-in for the Qiniu network diagnosis library's TcpPing (android-netdiag is not served by any
// registry): times real TCP connects to host:port with java.net.Socket, off the caller's thread.
package com.qiniu.android.netdiag;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TcpPing {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    // One shared thread: pings run one after another, so they do not skew each other's timings and
    // callbacks never run at the same time.
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TcpPing");
        t.setDaemon(true);
        return t;
    });

    public interface Callback {
        void complete(Result result);
    }

    /** Connect times in milliseconds; dropped counts the connects that failed. */
    public static final class Result {
        public final int dropped;
        public final int maxTime;
        public final int minTime;
        public final int avgTime;

        Result(int dropped, int maxTime, int minTime, int avgTime) {
            this.dropped = dropped;
            this.maxTime = maxTime;
            this.minTime = minTime;
            this.avgTime = avgTime;
        }
    }

    private TcpPing() {
    }

    /** Makes count connects to host:port, writes each one to output and hands the summary to complete. */
    public static void start(final String host, final int port, final int count,
                             final Output output, final Callback complete) {
        worker.execute(() -> complete.complete(run(host, port, count, output)));
    }

    private static Result run(String host, int port, int count, Output output) {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (IOException | SecurityException e) {
            write(output, "unknown host " + host + ": " + e.getMessage());
            return new Result(count, 0, 0, 0);
        }
        String ip = address.getHostAddress();
        int good = 0, dropped = 0, max = 0, min = 0;
        long total = 0;
        for (int i = 0; i < count; i++) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
                int time = (int) ((System.nanoTime() - start) / 1000000);
                write(output, "connected to " + ip + ":" + port + ", " + time + " ms");
                if (good == 0 || time < min)
                    min = time;
                if (time > max)
                    max = time;
                total += time;
                good++;
            } catch (IOException | SecurityException e) {
                dropped++;
                write(output, "connect to " + ip + ":" + port + " failed: " + e.getMessage());
            }
        }
        int avg = good > 0 ? (int) (total / good) : 0;
        write(output, ip + ": " + count + " sent, " + dropped + " dropped, min/avg/max = "
                + min + "/" + avg + "/" + max + " ms");
        return new Result(dropped, max, min, avg);
    }

    private static void write(Output output, String line) {
        if (output != null)
            output.write(line);
    }
}
