package com.dorsaren.sdk.dto;

import com.dorsaren.sdk.model.Segment;

import java.util.Map;

/**
 * The player's request for a media segment, with the headers it sent.
 */
public class SegmentPlayerRequest {
    private final Segment segment;
    private final Map<String, String> headers;

    public SegmentPlayerRequest(Segment segment, Map<String, String> headers) {
        this.segment = segment;
        this.headers = headers;
    }

    public Segment getSegment() {
        return segment;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
