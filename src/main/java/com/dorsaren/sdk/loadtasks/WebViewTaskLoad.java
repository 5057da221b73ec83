/*
 * Loads a segment through the Engine's asynchronous getSegment and turns its callback into a
 * blocking Callable result. The calling thread waits on the buffer's monitor until the success or
 * error callback fires. Data delivered by the engine comes back as a WebViewSegmentPlayerResponse.
 * When nothing arrives, the segment is downloaded directly with OkHttp instead.
 */
package com.dorsaren.sdk.loadtasks;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorsaren.sdk.Engine;
import com.dorsaren.sdk.dto.NativePlayerResponse;
import com.dorsaren.sdk.dto.PlayerResponse;
import com.dorsaren.sdk.dto.SegmentPlayerRequest;
import com.dorsaren.sdk.dto.WebViewSegmentPlayerResponse;
import com.dorsaren.sdk.loadtasks.interfaces.TaskLoadCallback;
import com.dorsaren.sdk.model.JsRequest;
import com.dorsaren.sdk.model.SegmentResult;
import com.dorsaren.sdk.network.OkHttpProvider;

import java.util.concurrent.Callable;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

public class WebViewTaskLoad implements Callable<PlayerResponse> {
    private final static String tag = "WebViewTaskLoad";
    private final SegmentPlayerRequest playerRequest;
    /**
     * This is the offset in seconds as passed to getSegment; the constructor converts it from
     * milliseconds.
     */
    private final float offsetSeconds;
    private final Engine engine;

    public WebViewTaskLoad(Engine mEngine, SegmentPlayerRequest request, long offset) {
        engine = mEngine;
        playerRequest = request;
        offsetSeconds = toSeconds(offset);
    }

    @Override
    public PlayerResponse call() throws Exception {
        final Buffer buffer = new Buffer();
        // A one-element array lets the anonymous callbacks set the flag, and it is read and
        // written only while holding the buffer's monitor.
        final boolean[] done = new boolean[1];
        engine.getSegment(new JsRequest(playerRequest, new TaskLoadCallback() {
            @Override
            public void onSegmentLoaded(SegmentResult result) {
                // Writing the data and setting the flag under the waiter's lock makes sure the
                // waiting thread sees the data once done is true.
                synchronized (buffer) {
                    buffer.write(result.getData());
                    buffer.close();
                    done[0] = true;
                    buffer.notify();
                }
            }

            @Override
            public void onSegmentLoadError(Exception e) {
                getTag();
                synchronized (buffer) {
                    done[0] = true;
                    buffer.notify();
                }
            }
        }), offsetSeconds);
        synchronized (buffer) {
            // wait() has no timeout, so this thread stays blocked until one of the callbacks has
            // run.
            while (!done[0]) {
                // Because the loop rechecks done, a callback that ran before wait() or a spurious
                // wakeup cannot leave the thread waiting or let it go on too early.
                buffer.wait();
            }
        }

        // an empty buffer means the engine failed, so fall back to a direct download
        if (buffer.size() > 0) {
            // A successful callback that delivered zero bytes also leaves size at 0 and so takes
            // the fallback.
            return new WebViewSegmentPlayerResponse(buffer);
        }

        // The fallback repeats the request with the player's headers and returns the response
        // without checking its status.
        Response response = fetchSegment(playerRequest);
        return new NativePlayerResponse(response);
    }

    private Response fetchSegment(SegmentPlayerRequest request) throws Exception {
        Request req = new Request.Builder()
                .headers(Headers.of(request.getHeaders()))
                .url(request.getSegment().getSegmentUri().toString())
                .build();
        return FirebasePerfOkHttpClient.execute(OkHttpProvider.getConnection().newCall(req));
    }

    private float toSeconds(long millis) {
        // The value is cast to float before dividing, so fractions survive: 2500 ms becomes 2.5 s,
        // where integer division would give 2.
        return (float) millis / 1000;
    }

    static String getTag() {
        return tag;
    }
}
