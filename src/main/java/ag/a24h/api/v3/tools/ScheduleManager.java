/*
 * Caches program schedules per channel id in two variants that share one timestamp per id: the
 * full list when days is 0 and a smaller list for any other value.
 */
package ag.a24h.api.v3.tools;

import ag.a24h.api.models.contents.ScheduleContent;

import android.util.Log;

import java.util.HashMap;

public class ScheduleManager {
    private static final String TAG = ScheduleManager.class.getSimpleName();

    /**
     * Entries live ten hours, but an empty or missing variant is accepted only during the first
     * five minutes after the entry was created.
     */
    final static long saveTime = 1000 * 60 * 60 * 10;
    final static long saveZeroTime = 1000 * 60 * 5;
    protected static HashMap<Long, ScheduleData> scheduleDataHashMap = new HashMap<>();

    protected static class ScheduleData {
        public ScheduleContent[] scheduleContents;
        public ScheduleContent[] scheduleContentsSmall;
        public long saveData = 0;

        public ScheduleData() {
            saveData = System.currentTimeMillis();
        }
    }

    public static ScheduleContent[] get(long id, int days) {
        Log.i(TAG, "get: " + id + " days: " + days);
        ScheduleData entry = scheduleDataHashMap.get(id);
        ScheduleContent[] contents = null;
        if (entry != null) {
            if ( (System.currentTimeMillis() - entry.saveData) < saveTime) {
                if (days == 0)
                    contents = entry.scheduleContents;
                else contents = entry.scheduleContentsSmall;

                // An empty answer older than five minutes drops the whole entry, both variants, so
                // the caller fetches again. Within five minutes the stored empty or null value is
                // returned as it is.
                if ((contents == null || contents.length == 0) ) {
                    if ( (System.currentTimeMillis() - entry.saveData) > saveZeroTime) {
                        scheduleDataHashMap.remove(id);
                        return null;
                    }
                }
            } else {
                scheduleDataHashMap.remove(id);
                contents = null;
            }
        }
        return contents;
    }

    public static void put(long id, ScheduleContent[] scheduleContents, int days) {
        Log.i(TAG, "put: " + id + " days: " + days);
        ScheduleData entry = scheduleDataHashMap.get(id);
        // An existing entry keeps its creation time, so storing the second variant later does not
        // extend its ten-hour life.
        if (entry == null) {
            entry = new ScheduleData();
            scheduleDataHashMap.put(id, entry);
        }
        if (days == 0)
            entry.scheduleContents = scheduleContents;
        else entry.scheduleContentsSmall = scheduleContents;
    }

}
