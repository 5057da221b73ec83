/*
 * Wraps an OkHttp response for the proxy: status, reason and body come straight from it, while the
 * headers are copied without the framing ones.
 */
package com.dorsaren.sdk.dto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import okhttp3.Headers;
import okhttp3.Response;

/**
 * A response from the CDN, forwarded as received.
 */
public class NativePlayerResponse extends PlayerResponse {

    protected final Response response;

    public NativePlayerResponse(Response response) {
        this.response = response;
    }

    @Override
    public int getStatusCode() {
        return response.code();
    }

    @Override
    public String getReasonPhrase() {
        return response.message();
    }

    @Override
    public Headers getHeaders() {
        // Removed because writeResponse adds its own length and Connection: close, and OkHttp's
        // body stream is already de-chunked.
        return response.headers().newBuilder()
                .removeAll("Content-Length")
                .removeAll("Transfer-Encoding")
                .removeAll("Connection")
                .build();
    }

    @Override
    public long getContentLength() {
        // A missing body counts as 0; OkHttp's -1 for an unknown length leaves Content-Length out.
        return response.body() == null ? 0 : response.body().contentLength();
    }

    @Override
    public InputStream getBody() {
        return response.body() == null ? new ByteArrayInputStream(new byte[0]) : response.body().byteStream();
    }

    @Override
    public void close() {
        response.close();
    }
}
