/*
 * Downloads a playlist and lets the PlaylistTracker read and rewrite it, then returns the
 * rewritten bytes together with the original response. Responses with a failing HTTP status skip
 * the tracker. When the tracker throws HandlePlaylistException, a copy of the body taken before
 * reading is forwarded instead, so the player still gets the playlist as the server sent it.
 */
package com.dorsaren.sdk.loadtasks;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorsaren.sdk.dto.NativePlayerResponse;
import com.dorsaren.sdk.dto.PlayerResponse;
import com.dorsaren.sdk.dto.PlaylistNativePlayerResponse;
import com.dorsaren.sdk.dto.PlaylistPlayerRequest;
import com.dorsaren.sdk.network.OkHttpProvider;
import com.dorsaren.sdk.playlists.PlaylistTracker;
import com.dorsaren.sdk.playlists.exceptions.HandlePlaylistException;
import com.dorsaren.sdk.utils.HttpUtils;

import java.io.InputStream;
import java.util.concurrent.Callable;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PlaylistDownloadTask implements Callable<PlayerResponse>
{
    private final PlaylistPlayerRequest playerRequest;
    private final PlaylistTracker         playlistTracker;

    public PlaylistDownloadTask(PlaylistPlayerRequest request, PlaylistTracker tracker)
    {
        playerRequest = request;
        playlistTracker = tracker;
    }

    @Override
    public PlayerResponse call() throws Exception
    {
        Uri uri = playerRequest.getUri();
        // The player's own headers are reused, and no method is set, so OkHttp sends a GET.
        Request request = new Request.Builder().headers(Headers.of(playerRequest.getHeaders())).url(uri.toString()).build();
        Response response = FirebasePerfOkHttpClient.execute(OkHttpProvider.getConnection().newCall(request));

        // Only statuses 200 to 299 count as successful; a 404, for example, reaches the player as
        // a 404 without being parsed.
        if(!response.isSuccessful())
            return new NativePlayerResponse(response);

        // A copy of the body as received, forwarded if the tracker fails after reading the original
        ResponseBody received = response.peekBody(Long.MAX_VALUE);
        // peekBody above buffers the whole body in memory before this stream is opened, because
        // Long.MAX_VALUE sets no size limit. When HttpUtils.isGzip reports gzip, the tracker reads
        // through HttpUtils.getGzipInputStream, while the peeked copy keeps the bytes as received.
        InputStream input = HttpUtils.isGzip(response) ? HttpUtils.getGzipInputStream(response) : response.body().source().inputStream();
        byte[] bytes = null;
        try
        {
            // Only HandlePlaylistException is caught, so any other exception from the tracker
            // leaves call() unchanged.
            bytes = playlistTracker.handlePlaylist(input, uri);
            return new PlaylistNativePlayerResponse(response, bytes);
        }
        catch (HandlePlaylistException e)
        {
            // If the tracker rejects the playlist, the error is only logged and the original
            // response is forwarded with the body as received.
            Log.e("PlaylistDownloadTask", "Handle playlist error " + e.getMessage());
            // newBuilder keeps the original headers, which still describe the copied body because
            // the copy holds the bytes exactly as received.
            return new NativePlayerResponse(response.newBuilder().body(received).build());
        }
    }
}
