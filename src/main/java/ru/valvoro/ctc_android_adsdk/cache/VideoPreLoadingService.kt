package ru.valvoro.ctc_android_adsdk.cache

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheWriter
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import java.io.IOException

/**
 * Loads ad videos ahead of their turn into a disk cache that the ad player then reads from, so the
 * next ad starts without waiting for the network. The cache is one per process (SimpleCache locks
 * its folder) and keeps the most recently used videos up to CACHE_SIZE_BYTES.
 */
class VideoPreLoadingService(context: Context) {
    private val appContext: Context = context.applicationContext ?: context

    @Volatile
    private var writer: CacheWriter? = null

    /**
     * Reads a video from the cache, and over http what is not cached yet (keeping it in the cache).
     */
    val dataSourceFactory: CacheDataSource.Factory
        get() = CacheDataSource.Factory()
            .setCache(cache(appContext))
            .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))

    /**
     * Downloads the whole video at [url] into the cache. It blocks until done, so it is called off
     * the main thread; a failed or cancelled download leaves what was loaded so far.
     */
    fun preCacheVideo(url: String) {
        val cacheWriter = CacheWriter(
            dataSourceFactory.createDataSourceForDownloading(),
            DataSpec(Uri.parse(url)),
            null,
            null
        )
        writer = cacheWriter
        try {
            cacheWriter.cache()
        } catch (e: IOException) {
            // cancelled by dispose, or the network failed: the player loads the rest itself
        } finally {
            if (writer === cacheWriter) writer = null
        }
    }

    /**
     * Stops a running download; the cache itself stays for other ads.
     */
    fun dispose() {
        writer?.cancel()
        writer = null
    }

    private companion object {
        const val CACHE_SIZE_BYTES = 200L * 1024 * 1024

        @Volatile
        private var cache: SimpleCache? = null

        fun cache(context: Context): SimpleCache = cache ?: synchronized(this) {
            cache ?: SimpleCache(
                File(context.cacheDir, "ad_video_cache"),
                LeastRecentlyUsedCacheEvictor(CACHE_SIZE_BYTES),
                StandaloneDatabaseProvider(context)
            ).also { cache = it }
        }
    }
}
