package com.dorsaren.sdk.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One OkHttp client for every request of the sdk, so connections to the CDN are pooled.
 */
public final class OkHttpProvider {

    private static final long CONNECT_TIMEOUT_SEC = 10;
    private static final long READ_TIMEOUT_SEC = 20;

    private static volatile OkHttpClient connection;

    private OkHttpProvider() {
    }

    public static OkHttpClient getConnection() {
        if (connection == null) {
            synchronized (OkHttpProvider.class) {
                if (connection == null) {
                    connection = new OkHttpClient.Builder()
                            .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                            .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return connection;
    }
}
