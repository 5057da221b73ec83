package com.dorsaren.sdk.model;

/**
 * Which statistics TeleportSDK.getStats returns.
 */
public enum StatType {
    /** segments this device loaded straight from the CDN, counted by the sdk */
    CDN,
    /** the totals the core keeps for the peering network */
    TOTALS
}
