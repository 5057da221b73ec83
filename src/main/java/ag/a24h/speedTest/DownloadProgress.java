package ag.a24h.speedTest;

/**
 * State of a download speed test at one moment: bytes received, bytes expected, and the time
 * since the test started, in milliseconds.
 */
public class DownloadProgress {
    private final long progress;
    private final long total;
    private final long currentTime;
    private final long totalTime;

    public DownloadProgress(long progress, long total, long currentTime, long totalTime) {
        this.progress = progress;
        this.total = total;
        this.currentTime = currentTime;
        this.totalTime = totalTime;
    }

    /** Bytes received so far. */
    public long getProgress() {
        return progress;
    }

    /** Bytes expected in all; the bytes received when the server did not say. */
    public long getTotal() {
        return total;
    }

    /** Milliseconds from the start to this report. */
    public long getCurrentTime() {
        return currentTime;
    }

    /** Milliseconds the test has taken; at the end, its whole length. */
    public long getTotalTime() {
        return totalTime;
    }
}
