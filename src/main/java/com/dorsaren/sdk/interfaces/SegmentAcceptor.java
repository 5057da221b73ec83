package com.dorsaren.sdk.interfaces;

/**
 * Decides whether a segment may be loaded and shared through the peering network.
 */
public interface SegmentAcceptor {
    boolean acceptSegment(String segmentUrl);
}
