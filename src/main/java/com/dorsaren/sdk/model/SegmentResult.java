package com.dorsaren.sdk.model;

/**
 * Segment bytes delivered by the engine.
 */
public class SegmentResult {
    private final byte[] data;

    public SegmentResult(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
