/*
 * Keeps in-memory caches keyed by content id: episode lists that expire five hours after they were
 * last stored, and playback positions recorded while watching. Both maps are static and shared by
 * the whole process, and init replaces them with empty ones.
 */
package ag.a24h.api.v3.tools;

import ag.a24h.api.models.History;
import ag.a24h.api.models.contents.Content;

import java.util.HashMap;

public class ContentManger {
    private static final String TAG = ContentManger.class.getSimpleName();

    /**
     * Five hours in milliseconds (1000 × 60 × 60 × 5 = 18,000,000).
     */
    static final long saveTime = 1000 * 60 * 60 * 5;
    protected static HashMap<Long, Episodes> episodesHashMap = new HashMap<>();
    protected static HashMap<Long, HistoryCache> historyCacheHashMap = new HashMap<>();

    public static void init() {
        episodesHashMap = new HashMap<>();
        historyCacheHashMap = new HashMap<>();
    }

    public static Content[] getEpisodes(long id) {
        Episodes episode = episodesHashMap.get(id);
        // A stale entry is not removed here. It reads as missing until putEpisodes overwrites it
        // and restarts its clock.
        if (episode != null && ( System.currentTimeMillis() - episode.saveData ) < saveTime)
            return episode.contents;

        return null;
    }

    public static void putEpisodes(long id, Content[] contents) {
        Episodes episode = episodesHashMap.get(id);
        // A new entry stamps its time in the constructor, and an existing one is restamped, so
        // each put restarts the five-hour window.
        if (episode == null) {
            episode = new Episodes();
            episodesHashMap.put(id, episode);
        } else episode.update();

        episode.contents = contents;
    }

    /**
     * Сохраняет в кеш время текущей операции
     */
    public static void savePlayBack( long position, long duration ) {
        // Does nothing when no content is current.
        if (Content.getCurrent() != null )
            savePlayBack( Content.getCurrent().getId(), position,  duration);
    }

    /**
     * Сохраняет в кеш время текущей операци для конкретного контента
     */
    public static void savePlayBack( long id, long position, long duration ) {
        HistoryCache historyCache = historyCacheHashMap.get(id);
        if (historyCache == null) {
            historyCache = new HistoryCache();
            historyCache.history = new History();
            historyCacheHashMap.put(id, historyCache);
        }
        historyCache.history.seconds = position;
        // Percentage watched, rounded: position 90 of duration 360 gives 90 × 100 / 360 = 25.
        historyCache.history.watchPercentage = Math.round(position * 100f / duration );

        historyCache.update();
    }

    public static History getHistory(long id) {
        HistoryCache historyCache = historyCacheHashMap.get(id);
        // Unlike episodes, history entries get no expiry check, and their stored time is not
        // consulted here.
        if (historyCache != null) return historyCache.history;

        return null;
    }

    protected static class Episodes {
        public Content[] contents;
        public long saveData = 0;

        public Episodes() {
            update();
        }

        public void update() {
            saveData = System.currentTimeMillis();
        }
    }

    protected static class HistoryCache {
        public History history;
        public long saveData = 0;

        public HistoryCache() {
            update();
        }

        public void update() {
            saveData = System.currentTimeMillis();
        }
    }
}
