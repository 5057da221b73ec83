package com.dorsaren.sdk.dto;

import android.net.Uri;

import java.util.Map;

/**
 * Any other request of the player (keys, init data, subtitles), passed through unchanged.
 */
public class SimplePlayerRequest {
    private final Uri uri;
    private final Map<String, String> headers;

    public SimplePlayerRequest(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }

    public Uri getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
