/*
 * Sends one request to the player's URI with the player's headers and wraps whatever comes back in
 * a NativePlayerResponse. It does no status check, records no stats and does not handle the body.
 */
package com.dorsaren.sdk.loadtasks;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorsaren.sdk.dto.NativePlayerResponse;
import com.dorsaren.sdk.dto.PlayerResponse;
import com.dorsaren.sdk.dto.SimplePlayerRequest;
import com.dorsaren.sdk.network.OkHttpProvider;

import java.util.concurrent.Callable;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class SimpleLoadTask implements Callable<PlayerResponse>
{
    private final SimplePlayerRequest playerRequest;

    public SimpleLoadTask(SimplePlayerRequest playerRequest)
    {
        this.playerRequest = playerRequest;
    }

    @Override
    public PlayerResponse call() throws Exception
    {
        // No method is set, so the request is a GET.
        Request.Builder requestBuilder = new Request.Builder().url(playerRequest.getUri().toString());
        requestBuilder = applyHeaders(requestBuilder);

        Request request = requestBuilder.build();
        Response response = FirebasePerfOkHttpClient.execute(OkHttpProvider.getConnection().newCall(request));

        // Error statuses are returned just like successes; only failures thrown by execute() leave
        // call() as exceptions.
        return new NativePlayerResponse(response);
    }

    private Request.Builder applyHeaders(Request.Builder requestBuilder )
    {
        Headers headers = Headers.of(playerRequest.getHeaders());

        return requestBuilder.headers(headers);
    }
}
