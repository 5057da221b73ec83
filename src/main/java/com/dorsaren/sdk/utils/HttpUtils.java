package com.dorsaren.sdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;

/**
 * Helpers for responses that OkHttp did not decode itself: when the player sends its own
 * Accept-Encoding header, a gzip body arrives packed.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    public static boolean isGzip(Response response) {
        String encoding = response.header("Content-Encoding");
        return encoding != null && encoding.trim().equalsIgnoreCase("gzip");
    }

    public static InputStream getGzipInputStream(Response response) throws IOException {
        return new GZIPInputStream(response.body().byteStream());
    }
}
