package com.dorsaren.sdk.model;

/**
 * One direct CDN load: url, size in bytes (-1 when unknown) and time to the response headers.
 */
public class SegmentLoadStat {
    private final String url;
    private final long size;
    private final long timeMs;

    public SegmentLoadStat(String url, long size, long timeMs) {
        this.url = url;
        this.size = size;
        this.timeMs = timeMs;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public long getTimeMs() {
        return timeMs;
    }
}
