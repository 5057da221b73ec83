/*
 * Sends player requests to background load tasks on the inherited executor and returns their
 * Futures. Each segment request goes either to CdnSegmentLoadTask or to WebViewTaskLoad through
 * the engine. The choice compares the last known buffer size with the configured bypass threshold.
 * A playlist request also registers its URL with the engine, and a simple request is just loaded.
 * The buffer size comes from a BufferSizeGetter, read on that getter's looper, and is cached in a
 * volatile field that is shared with the threads calling execute.
 */
package com.dorsaren.sdk.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dorsaren.sdk.Dispatcher;
import com.dorsaren.sdk.Engine;
import com.dorsaren.sdk.StatsAggregator;
import com.dorsaren.sdk.configuration.Configuration;
import com.dorsaren.sdk.dto.PlayerResponse;
import com.dorsaren.sdk.dto.PlaylistPlayerRequest;
import com.dorsaren.sdk.dto.SegmentPlayerRequest;
import com.dorsaren.sdk.dto.SimplePlayerRequest;
import com.dorsaren.sdk.interfaces.BufferSizeGetter;
import com.dorsaren.sdk.loadtasks.CdnSegmentLoadTask;
import com.dorsaren.sdk.loadtasks.PlaylistDownloadTask;
import com.dorsaren.sdk.loadtasks.SimpleLoadTask;
import com.dorsaren.sdk.loadtasks.WebViewTaskLoad;
import com.dorsaren.sdk.playlists.PlaylistTracker;

import java.util.Objects;
import java.util.concurrent.Future;

public class WebViewTaskDispatcher extends Dispatcher {

    private final String tag = "WebViewTaskDispatcher";

    private final Engine engine;
    private final Configuration configuration;
    private final StatsAggregator statsAggregator;
    /**
     * Milliseconds of buffered media, -1 until the first read. With bypass enabled and a threshold
     * of 0 or more, the first segments therefore take the CdnSegmentLoadTask path. The field is
     * volatile because it is written on the handler thread and read on the caller's thread.
     */
    private volatile long bufferSizeMs = -1L;

    private BufferSizeGetter bufferSizeGetter;
    /**
     * Bound to the getter's looper; null until setBufferSizeGetter is called.
     */
    private Handler handler;

    public WebViewTaskDispatcher(
            Engine engine,
            Configuration configuration,
            StatsAggregator statsAggregator
    ) {
        this.engine = engine;
        this.configuration = configuration;
        this.statsAggregator = statsAggregator;
    }

    private void updateBufferSize() {
        if (bufferSizeGetter != null) {
            if (handler == null) {
                bufferSizeMs = bufferSizeGetter.getBufferSize();
            } else {
                // The read is posted, so the execute call that triggered it compares against an
                // earlier value, not against this read.
                handler.post(
                        () -> bufferSizeMs = bufferSizeGetter.getBufferSize()
                );
            }
        }
    }

    @Override
    public Future<PlayerResponse> execute(SegmentPlayerRequest request) {
        final long BYPASS_BUFFER_SIZE_MS = configuration.getBypassBufferSizeMs();

        updateBufferSize();

        // On both paths a segment without a URI throws NullPointerException before any task is
        // submitted.
        Uri segmentUri = request.getSegment().getSegmentUri();

        // With a threshold of 3000 and bypass enabled, a buffer of 2500 picks the CDN task, while
        // 4000 picks the WebView task, which also receives the buffer size.
        if (bufferSizeMs <= BYPASS_BUFFER_SIZE_MS && configuration.isBaypassEnabled()) {
            Objects.requireNonNull(segmentUri);

            return executor.submit(new CdnSegmentLoadTask(
                    request,
                    statsAggregator
            ));
        } else {
            Objects.requireNonNull(segmentUri);

            return executor.submit(new WebViewTaskLoad(
                    engine,
                    request,
                    bufferSizeMs
            ));
        }
    }

    @Override
    public void release() {
        executor.shutdown();
    }

    @Override
    public void setBufferSizeGetter(BufferSizeGetter bufferSizeGetter) {
        this.bufferSizeGetter = bufferSizeGetter;
        // A getter with no looper of its own is read on the main looper; a null getter throws
        // here.
        Looper bufferSizeGetterLooper = bufferSizeGetter.looper();
        if (bufferSizeGetterLooper != null) {
            handler = new Handler(bufferSizeGetterLooper);
        } else {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public Future<PlayerResponse> execute(
            PlaylistPlayerRequest request, PlaylistTracker playlistTracker
    ) {
        PlaylistDownloadTask playlistDownloadTask = new PlaylistDownloadTask(request, playlistTracker);
        // The download task is submitted before the URL is registered with the engine; the caller
        // gets only the download's Future.
        Future<PlayerResponse> playlistTask = executor.submit(playlistDownloadTask);
        engine.registerManifest(request.getUri().toString());

        return playlistTask;
    }

    @Override
    public Future<PlayerResponse> execute(SimplePlayerRequest request) {
        return executor.submit(new SimpleLoadTask(request));
    }
}
