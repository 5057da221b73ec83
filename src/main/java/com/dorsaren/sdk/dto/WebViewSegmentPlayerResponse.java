package com.dorsaren.sdk.dto;

import java.io.InputStream;

import okhttp3.Headers;
import okio.Buffer;

/**
 * A segment assembled by the engine from the peering network.
 */
public class WebViewSegmentPlayerResponse extends PlayerResponse {

    private final Buffer buffer;

    public WebViewSegmentPlayerResponse(Buffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int getStatusCode() {
        return 200;
    }

    @Override
    public String getReasonPhrase() {
        return "OK";
    }

    @Override
    public Headers getHeaders() {
        return Headers.of("Content-Type", "application/octet-stream");
    }

    @Override
    public long getContentLength() {
        return buffer.size();
    }

    @Override
    public InputStream getBody() {
        return buffer.inputStream();
    }
}
