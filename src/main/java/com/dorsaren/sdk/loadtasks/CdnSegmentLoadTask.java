/*
 * Fetches one media segment straight from its URI with OkHttp, through Firebase Performance's
 * execute wrapper. It records a SegmentLoadStat with the URL, size and elapsed time, then returns
 * the response as a NativePlayerResponse, so it can run as a Callable on an executor.
 */
package com.dorsaren.sdk.loadtasks;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorsaren.sdk.StatsAggregator;
import com.dorsaren.sdk.dto.NativePlayerResponse;
import com.dorsaren.sdk.dto.PlayerResponse;
import com.dorsaren.sdk.dto.SegmentPlayerRequest;
import com.dorsaren.sdk.model.SegmentLoadStat;
import com.dorsaren.sdk.network.OkHttpProvider;

import java.util.concurrent.Callable;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class CdnSegmentLoadTask implements Callable<PlayerResponse>
{
    private final SegmentPlayerRequest playerRequest;
    private final StatsAggregator      statsAggregator;

    public CdnSegmentLoadTask(SegmentPlayerRequest playerRequest, StatsAggregator statsAggregator)
    {
        this.playerRequest = playerRequest;
        this.statsAggregator = statsAggregator;
    }

    @Override
    public PlayerResponse call() throws Exception
    {
        // The player's headers go on the builder first, and the GET method and URL are added to
        // that same builder afterwards.
        Request.Builder requestBuilder = applyHeaders(new Request.Builder());

        final String url = playerRequest.getSegment().getSegmentUri().toString();

        requestBuilder.get().url(url);

        // The timer spans only execute(), which returns once response headers arrive, so the stat
        // measures time to headers rather than the full body download.
        long startTime = System.currentTimeMillis();
        Response response = FirebasePerfOkHttpClient.execute(OkHttpProvider.getConnection().newCall(requestBuilder.build()));

        // Size stays 0 when there is no body; contentLength() gives -1 when the length is unknown,
        // and that -1 is recorded unchanged.
        long contentSize = 0;
        if (response.body() != null) {
            contentSize = response.body().contentLength();
        }

        statsAggregator.addStat(new SegmentLoadStat(url, contentSize, System.currentTimeMillis() - startTime));

        // The body has not been read here and is passed on with the response.
        return new NativePlayerResponse(response) ;

    }

    private Request.Builder applyHeaders(Request.Builder requestBuilder )
    {
        Headers headers = Headers.of(playerRequest.getHeaders());
        return requestBuilder.headers(headers);
    }
}
