package com.dorsaren.sdk.model;

import android.net.Uri;

/**
 * A media segment the player asked for, by its address on the CDN.
 */
public class Segment {
    private final Uri segmentUri;

    public Segment(Uri segmentUri) {
        this.segmentUri = segmentUri;
    }

    public Uri getSegmentUri() {
        return segmentUri;
    }
}
