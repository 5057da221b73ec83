package com.dorsaren.sdk.model;

/**
 * How the core takes part in the peering network; the core receives the ordinal.
 */
public enum PeeringMode {
    /** download from peers and upload to them */
    FULL,
    /** download from peers, never upload */
    DOWNLOAD_ONLY,
    /** no peering, every segment from the CDN */
    DISABLED
}
