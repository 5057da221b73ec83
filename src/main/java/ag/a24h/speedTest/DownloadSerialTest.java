package ag.a24h.speedTest;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A download test that measures the speed of every part of the download as a series and reports
 * the median of the series, which is less moved by a slow start or a short stall than the mean.
 */
public class DownloadSerialTest extends DownloadTest {

    /** Speeds of the parts in Mbit/s. */
    private final ArrayList<Float> results = new ArrayList<>();
    private long bytes = 0;
    private long time = 0;

    public DownloadSerialTest(DownloadTestEvents events) {
        super(events);
    }

    @Override
    protected synchronized void sample(long partBytes, long partTime) {
        if (partTime <= 0)
            return;
        bytes += partBytes;
        time += partTime;
        results.add(partBytes * 8f / 1000f / 1000f / partTime * 1000f);
    }

    /**
     * Median speed in Mbit/s; with no part measured, the speed over all bytes; 0 before any byte.
     */
    public synchronized float getMedianResults() {
        if (results.isEmpty())
            return time > 0 ? bytes * 8f / 1000f / 1000f / time * 1000f : 0f;
        ArrayList<Float> sorted = new ArrayList<>(results);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        if (sorted.size() % 2 == 1)
            return sorted.get(middle);
        return (sorted.get(middle - 1) + sorted.get(middle)) / 2f;
    }
}
