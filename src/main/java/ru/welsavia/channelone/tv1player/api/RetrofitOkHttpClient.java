/*
 * Builds a single Retrofit instance for the whole process on first use, backed by a single
 * OkHttpClient, with Gson converting bodies and parsing dates in the pattern below. The context
 * and timeouts are used only by the call that creates the client. Every later call returns the
 * cached Retrofit, whatever arguments it passes.
 */
package ru.welsavia.channelone.tv1player.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitOkHttpClient {
    /**
     * Gson date pattern with milliseconds and a numeric zone offset such as +0300.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final int MAX_CACHE_SIZE = 15 * 1024 * 1024; // 15 MB
    private static final String STAB_URL = "https://example.com/";
    private static OkHttpClient okHttpClient;

    private static Retrofit retrofit;

    public static Retrofit getClient(Context context, long connectTimeout, long readTimeout) {
        if (retrofit == null) {
            if (okHttpClient == null) {
                okHttpClient = createOkHttpClient(context,connectTimeout,readTimeout);
            }

            retrofit = new Retrofit.Builder()
                    .baseUrl(STAB_URL)
                    .client(okHttpClient)
                    .addConverterFactory(createConverterFactory())
                    .build();
        }
        return retrofit;
    }

    private static Converter.Factory createConverterFactory() {
        Gson gson = new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .create();
        return GsonConverterFactory.create(gson);
    }

    /**
     * Timeouts are taken as milliseconds; a null context gives a client with no response cache.
     */
    private static OkHttpClient createOkHttpClient(Context context, long connectTimeout, long readTimeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //try to connect to these timeouts
        builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        //cache responses
        builder.cache(context != null ? createCache(context) : null);

        // OkHttp requires HTTP/1.1 in this list, and HTTP/2 is only negotiated over TLS.
        final List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        protocols.add(Protocol.HTTP_2);

        builder.protocols(protocols);
        return builder.build();
    }

    private static Cache createCache(Context context) {
        // Responses are cached in the app's cache directory, capped at 15 MB.
        return new Cache(context.getCacheDir(), MAX_CACHE_SIZE);
    }
}
