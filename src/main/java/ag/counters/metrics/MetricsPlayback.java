package ag.counters.metrics;

import ag.counters.Metrics;

import java.util.TreeMap;

/**
 * The playback being counted. A "playback" event with status 0 or 1 (start; 1 = started by the
 * user) makes it the current one (addPlayback, from MetricsClient.call_playback); the players'
 * periodic position reports for the same stream statistic (Metrics.playbackUpdate) then send
 * "playback" events with status 2 and the new position.
 */
public class MetricsPlayback {

    /**
     * Status of the position reports that follow a start.
     */
    public static final int STATUS_PROGRESS = 2;

    private static MetricsPlayback current;

    private final TreeMap<String, String> params;
    private final String streamStat;
    private final long startPosition;
    private long position;

    private MetricsPlayback(TreeMap<String, String> params, String streamStat, long startPosition) {
        this.params = params;
        this.streamStat = streamStat;
        this.startPosition = startPosition;
        this.position = startPosition;
    }

    public static MetricsPlayback getCurrent() {
        return current;
    }

    /**
     * @param parameters    the start event's parameters (copied)
     * @param streamStat    the stream statistic id (Stream.stat.id) the reports refer to
     * @param startPosition the start position
     */
    public static void addPlayback(TreeMap<String, String> parameters, String streamStat, long startPosition) {
        current = new MetricsPlayback(new TreeMap<>(parameters), streamStat, startPosition);
    }

    /**
     * A position report of the stream statistic "stream"; ignored unless it is the current
     * playback's.
     */
    public static void updateInner(String stream, long timeOffset) {
        MetricsPlayback playback = current;
        if (playback == null || stream == null || !stream.equals(playback.streamStat))
            return;
        if (!Metrics.getUseMetrics())
            return;
        playback.position = timeOffset;
        playback.params.put("ps", String.valueOf(timeOffset));
        Metrics.playbackStart(playback, STATUS_PROGRESS, timeOffset);
    }

    public TreeMap<String, String> getParams() {
        return params;
    }

    public String getStreamStat() {
        return streamStat;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getPosition() {
        return position;
    }

    // The fields of the older playback call, read from the parameters: channel "cn", programme
    // and video (the content) "cp", episode "ct".

    public long getChannel() {
        return number("cn");
    }

    public long getProgram() {
        return number("cp");
    }

    public long getVideo() {
        return number("cp");
    }

    public long getEpisode() {
        return number("ct");
    }

    private long number(String key) {
        try {
            String value = params == null ? null : params.get(key);
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
