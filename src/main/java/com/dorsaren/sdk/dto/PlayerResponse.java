package com.dorsaren.sdk.dto;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Headers;

/**
 * What the proxy writes back to the player: status, headers and body.
 */
public abstract class PlayerResponse implements Closeable {

    public abstract int getStatusCode();

    public abstract String getReasonPhrase();

    /**
     * Headers to forward; the proxy sets the framing headers (length, connection) itself.
     */
    public abstract Headers getHeaders();

    /**
     * @return body length in bytes, or -1 when unknown
     */
    public abstract long getContentLength();

    public abstract InputStream getBody() throws IOException;

    @Override
    public void close() {
    }
}
