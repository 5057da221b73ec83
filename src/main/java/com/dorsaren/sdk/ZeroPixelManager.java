package com.dorsaren.sdk;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports one sdk start to the service's availability counter (a "zero pixel" request). The
 * request runs in the background and its result does not matter to playback.
 */
public class ZeroPixelManager {

    private static final String TAG = "ZeroPixelManager";

    private final OkHttpClient client;
    private final Uri uri;

    public ZeroPixelManager(OkHttpClient client, Uri uri) {
        this.client = client;
        this.uri = uri;
    }

    public void send() {
        Request request = new Request.Builder().get().url(uri.toString()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "zero pixel failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
