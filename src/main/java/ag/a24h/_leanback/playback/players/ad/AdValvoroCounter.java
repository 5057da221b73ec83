package ag.a24h._leanback.playback.players.ad;

/**
 * Counts the Valvoro ad blocks shown on one stream. ChannelList resets it before every stream
 * request, and AdOverlay reports the running number with the "valvoro_ad" metric.
 */
public class AdValvoroCounter {
    private static long count = 0;

    public static synchronized void reset() {
        count = 0;
    }

    /**
     * Counts one more ad and returns its number on this stream, starting at 1.
     */
    public static synchronized long show() {
        return ++count;
    }
}
