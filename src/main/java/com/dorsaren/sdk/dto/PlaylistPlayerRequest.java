package com.dorsaren.sdk.dto;

import android.net.Uri;

import java.util.Map;

/**
 * The player's request for a playlist (manifest), with the headers it sent.
 */
public class PlaylistPlayerRequest {
    private final Uri uri;
    private final Map<String, String> headers;

    public PlaylistPlayerRequest(Uri uri, Map<String, String> headers) {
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
