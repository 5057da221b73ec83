/*
 * Subclasses turn segment, playlist and plain requests into futures of a player response, running
 * the loads on the executor they share; the playlist variant also receives the proxy's playlist
 * tracker, and a buffer size getter can be set before requests arrive.
 */
package com.dorsaren.sdk;

import com.dorsaren.sdk.dto.PlayerResponse;
import com.dorsaren.sdk.dto.PlaylistPlayerRequest;
import com.dorsaren.sdk.dto.SegmentPlayerRequest;
import com.dorsaren.sdk.dto.SimplePlayerRequest;
import com.dorsaren.sdk.interfaces.BufferSizeGetter;
import com.dorsaren.sdk.playlists.PlaylistTracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the proxy's requests as load tasks on a pool of worker threads.
 */
public abstract class Dispatcher {

    /**
     * At most eight loads run at once; further tasks wait in the pool's queue until a thread is
     * free.
     */
    private static final int THREADS = 8;

    protected final ExecutorService executor = Executors.newFixedThreadPool(THREADS);

    public abstract Future<PlayerResponse> execute(SegmentPlayerRequest request);

    public abstract Future<PlayerResponse> execute(PlaylistPlayerRequest request, PlaylistTracker playlistTracker);

    public abstract Future<PlayerResponse> execute(SimplePlayerRequest request);

    public abstract void setBufferSizeGetter(BufferSizeGetter bufferSizeGetter);

    public abstract void release();
}
