/*
 * Keeps CDN segment counters under the instance lock and answers stats requests in two ways:
 * TOTALS is passed to the engine, and any other type is answered at once, on the caller's thread,
 * with uptime and the CDN counters.
 */
package com.dorsaren.sdk;

import android.util.Log;

import com.dorsaren.sdk.interfaces.StatsCallback;
import com.dorsaren.sdk.model.SegmentLoadStat;
import com.dorsaren.sdk.model.StatType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the segments loaded straight from the CDN; the peering totals come from the engine.
 */
public class StatsAggregator {

    private static final String TAG = "StatsAggregator";

    private final Engine engine;

    private long startTime;
    private long cdnSegments;
    private long cdnBytes;
    private long cdnTimeMs;

    public StatsAggregator(Engine engine) {
        this.engine = engine;
    }

    /**
     * Zero means not started, and getStats then reports an uptime of 0.
     */
    public synchronized void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * A size of -1 (unknown length) counts the segment but adds no bytes.
     */
    public synchronized void addStat(SegmentLoadStat stat) {
        cdnSegments++;
        // Zero and negative sizes add no bytes.
        if (stat.getSize() > 0)
            cdnBytes += stat.getSize();
        cdnTimeMs += stat.getTimeMs();
    }

    public void getStats(StatType statType, StatsCallback callback) {
        if (statType == StatType.TOTALS) {
            engine.getStats(callback);
            return;
        }
        JSONObject stats = new JSONObject();
        // The values are read under one lock so they match each other; the callback runs outside
        // it.
        synchronized (this) {
            try {
                stats.put("uptimeMs", startTime == 0 ? 0 : System.currentTimeMillis() - startTime);
                stats.put("cdnSegments", cdnSegments);
                stats.put("cdnBytes", cdnBytes);
                stats.put("cdnTimeMs", cdnTimeMs);
            } catch (JSONException e) {
                Log.e(TAG, "stats: " + e.getMessage());
            }
        }
        callback.onStats(stats);
    }
}
