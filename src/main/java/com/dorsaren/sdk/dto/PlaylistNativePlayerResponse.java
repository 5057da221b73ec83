package com.dorsaren.sdk.dto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import okhttp3.Headers;
import okhttp3.Response;

/**
 * A playlist response whose body was replaced by the playlist tracker's bytes. The bytes are
 * plain (unpacked) text, so the original encoding headers no longer apply.
 */
public class PlaylistNativePlayerResponse extends NativePlayerResponse {

    private final byte[] bytes;

    public PlaylistNativePlayerResponse(Response response, byte[] bytes) {
        super(response);
        this.bytes = bytes;
    }

    @Override
    public Headers getHeaders() {
        return super.getHeaders().newBuilder()
                .removeAll("Content-Encoding")
                .build();
    }

    @Override
    public long getContentLength() {
        return bytes.length;
    }

    @Override
    public InputStream getBody() {
        return new ByteArrayInputStream(bytes);
    }
}
