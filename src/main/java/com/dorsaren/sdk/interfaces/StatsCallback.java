package com.dorsaren.sdk.interfaces;

import org.json.JSONObject;

/**
 * Receives the statistics asked for with TeleportSDK.getStats.
 */
public interface StatsCallback {
    void onStats(JSONObject stats);
}
