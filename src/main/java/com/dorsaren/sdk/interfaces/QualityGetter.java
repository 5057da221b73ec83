package com.dorsaren.sdk.interfaces;

/**
 * Names the quality (rendition) a segment belongs to, so peers only exchange segments of the same
 * rendition.
 */
public interface QualityGetter {
    String getQuality(String segmentUrl);
}
