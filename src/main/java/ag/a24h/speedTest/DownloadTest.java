package ag.a24h.speedTest;

import ag.a24h.api.Message;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the download speed by fetching one file on a thread of its own. The events arrive on
 * that thread. A test stops at the end of the file, after MAX_TIME or when it is cancelled.
 */
public class DownloadTest {
    private static final String TAG = DownloadTest.class.getSimpleName();

    public interface DownloadTestEvents {
        void onStar();

        void onProgress(DownloadProgress progress);

        void onComplete(DownloadProgress progress);

        void onCancel(DownloadProgress progress);

        void onError(Message error);
    }

    /** Longest test in milliseconds; a large file on a slow line ends here with what it got. */
    protected static final long MAX_TIME = 15000;
    /** Milliseconds between two progress reports. */
    protected static final long PROGRESS_TIME = 250;
    protected static final int TIMEOUT = 10000;

    protected final DownloadTestEvents events;
    private volatile boolean cancelled = false;
    private volatile boolean reportCancel = false;

    public DownloadTest(DownloadTestEvents events) {
        this.events = events;
    }

    public void execute(String url) {
        Thread thread = new Thread(() -> run(url), TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the test. With report the events get onCancel with the bytes received so far;
     * without, the test ends silently.
     */
    public void cancel(boolean report) {
        reportCancel = report;
        cancelled = true;
    }

    /**
     * Called for every part of the file read: bytes in the part and the milliseconds it took.
     */
    protected void sample(long bytes, long time) {
    }

    protected void run(String address) {
        HttpURLConnection connection = null;
        long start = System.currentTimeMillis();
        long received = 0;
        long total = -1;
        try {
            if (events != null) events.onStar();
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                if (!cancelled && events != null)
                    events.onError(new Message("HTTP " + code));
                return;
            }
            total = connection.getContentLengthLong();
            // The clock starts with the body, so connecting is not counted as download time.
            start = System.currentTimeMillis();
            long lastReport = start;
            long partBytes = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream()) {
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    received += n;
                    partBytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_TIME) {
                        sample(partBytes, now - lastReport);
                        partBytes = 0;
                        lastReport = now;
                        if (events != null)
                            events.onProgress(progress(received, total, now - start));
                    }
                    if (now - start >= MAX_TIME)
                        break;
                }
                // The last part, shorter than PROGRESS_TIME, counts as well.
                if (partBytes > 0)
                    sample(partBytes, Math.max(1, System.currentTimeMillis() - lastReport));
            }
            long time = Math.max(1, System.currentTimeMillis() - start);
            if (cancelled) {
                if (reportCancel && events != null)
                    events.onCancel(progress(received, total, time));
            } else if (events != null)
                events.onComplete(progress(received, total, time));
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "error: " + e);
            long time = Math.max(1, System.currentTimeMillis() - start);
            if (cancelled) {
                if (reportCancel && events != null)
                    events.onCancel(progress(received, total, time));
            } else if (events != null)
                events.onError(new Message(e.getMessage() == null ? e.toString() : e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static DownloadProgress progress(long received, long total, long time) {
        return new DownloadProgress(received, total > 0 ? total : received, time, time);
    }
}
