package ag.common.data;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * In-memory cache of response bodies for DataSource.callCache, keyed by profile id and API path.
 * It lives as long as the process.
 */
public class CacheControl {

    private static class Entry {
        final String value;
        final long expires; // SystemClock.elapsedRealtime() ms; 0 = never

        Entry(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    private static final HashMap<String, Entry> cache = new HashMap<>();

    private static String key(String id, String[] api) {
        StringBuilder sb = new StringBuilder(id == null ? "" : id);
        sb.append(':');
        if (api != null)
            for (String part : api)
                sb.append('/').append(part);
        return sb.toString();
    }

    /**
     * The stored body, or null when there is none or it has expired.
     */
    public static synchronized String getKeys(String id, String[] api) {
        String key = key(id, api);
        Entry entry = cache.get(key);
        if (entry == null)
            return null;
        if (entry.expires != 0 && SystemClock.elapsedRealtime() >= entry.expires) {
            cache.remove(key);
            return null;
        }
        return entry.value;
    }

    /**
     * Stores value for time ms; a time of 0 (or less) keeps it until the process ends.
     */
    public static synchronized void putKeys(String id, String[] api, String value, long time) {
        long expires = time > 0 ? SystemClock.elapsedRealtime() + time : 0;
        cache.put(key(id, api), new Entry(value, expires));
    }
}
