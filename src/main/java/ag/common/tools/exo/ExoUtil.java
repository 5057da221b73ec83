/*
 * Lazily builds and caches process-wide ExoPlayer components: an HTTP data source factory, a
 * read-only cache-backed data source factory, the download cache and its database, the download
 * manager with its tracker, and DRM session managers. Each getter is a static synchronized method
 * that creates its object on the first call and returns that same instance afterwards. The getters
 * call one another, so getDownloadManager pulls in the database provider, the cache under the
 * download directory and the HTTP factory. Playback through getDataSourceFactory reads the same
 * cache that downloads fill. It also lists decoder names whose MIME types contain a given
 * fragment.
 */
package ag.common.tools.exo;

import ag.common.tools.DownloadTracker;
import ag.common.wrapper.PropertyWrapper;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executors;

/** Utility methods and constants for ExoPlayer. */
public final class ExoUtil {
    private final static String TAG = "ExoUtil";
    private static final boolean USE_CRONET_FOR_NETWORKING = false;
    public static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_exo_channel";

    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    /**
     * The fields below start as null and are filled by their getters under the class lock, which
     * is shared by all the synchronized static methods.
     */
    private static HttpDataSource.Factory httpDataSourceFactory;
    private static DataSource.Factory dataSourceFactory;
    private static DownloadNotificationHelper downloadNotificationHelper;
    private static DownloadTracker downloadTracker;
    private static DownloadManager downloadManager;
    private static Cache downloadCache;
    private static File downloadDirectory;
    private static DatabaseProvider databaseProvider;
    private static FrameworkMediaDrm mediaDrm;

    /**
     * Matches by substring, so a decoder is added once for each matching type it supports; for t =
     * "video/", a decoder handling both video/avc and video/hevc appears twice. Before Lollipop
     * the list is always empty.
     */
    public static ArrayList<String> GetCodecsType(String t ){
        ArrayList<String> list = new ArrayList<>();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for( MediaCodecInfo info : codecs ){
                if( !info.isEncoder()) {
                    for (String type : info.getSupportedTypes()) {
                        if( type.contains(t)){
                            list.add( info.getName() );
                            Log.i(TAG,"codec:" +  info.getName() );
                        }
                    }
                }
            }
        }
        return list;
    }
    public static RenderersFactory buildRenderersFactory(Context context) {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context.getApplicationContext());
        // PREFER puts extension renderers ahead of the platform renderers when both can play a
        // track.
        renderersFactory.setExtensionRendererMode( DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER );
        return renderersFactory;
    }

    /**
     * The first call also installs a process-wide default CookieManager that accepts only cookies
     * from the originating server, so HTTP requests made later share cookie state.
     */
    public static synchronized HttpDataSource.Factory getHttpDataSourceFactory(Context context) {
        if (httpDataSourceFactory == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent( PropertyWrapper.getUserAgent())
                    .setAllowCrossProtocolRedirects(true);
        }
        return httpDataSourceFactory;
    }

    /** Returns a {@link DataSource.Factory}. */
    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        if (dataSourceFactory == null) {
            // The factory lives as long as the process, so it holds the application context rather
            // than the caller's.
            context = context.getApplicationContext();
            DefaultDataSource.Factory upstreamFactory = new DefaultDataSource.Factory(context, getHttpDataSourceFactory(context));
            // Reads go to the download cache first and to the network on a miss; nothing fetched
            // for playback is written back.
            dataSourceFactory = buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache(context));
        }
        return dataSourceFactory;
    }

    /**
     * Each call releases the previously held FrameworkMediaDrm and creates a new one for the uuid.
     * That creation throws UnsupportedDrmException when the scheme is not supported, and the field
     * is then left null.
     */
    public static synchronized DefaultDrmSessionManager buildDrmSessionManagerV18(UUID uuid, String licenseUrl) throws UnsupportedDrmException {
        String userAgent =  PropertyWrapper.getUserAgent();
        Log.i(TAG,"userAgent: " + userAgent);
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        // License requests are sent to licenseUrl through a plain HTTP factory carrying the same
        // user agent, not through the cookie-enabled shared factory.
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback( licenseUrl, factory );
        releaseMediaDrm();
        mediaDrm = FrameworkMediaDrm.newInstance(uuid);

        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(false)
                .build(drmCallback);
    }

    /** Returns a {@link DownloadNotificationHelper}. */
    public static synchronized DownloadNotificationHelper getDownloadNotificationHelper( Context context) {
        if (downloadNotificationHelper == null) {
            downloadNotificationHelper = new DownloadNotificationHelper( context, DOWNLOAD_NOTIFICATION_CHANNEL_ID);
        }
        return downloadNotificationHelper;
    }

    public static synchronized DownloadManager getDownloadManager( Context context) {
        // The manager and the tracker are created together, so either getter returns both ready on
        // the first call.
        ensureDownloadManagerInitialized( context);
        return downloadManager;
    }

    public static synchronized DownloadTracker getDownloadTracker( Context context) {
        ensureDownloadManagerInitialized( context);
        return downloadTracker;
    }

    private static synchronized Cache getDownloadCache( Context context) {
        // SimpleCache allows a single instance per directory, which is why it is built once and
        // shared by playback and downloads.
        if (downloadCache == null) {
            File dir = getDownloadDirectory(context);
            File downloadContentDirectory = new File(dir, DOWNLOAD_CONTENT_DIRECTORY);
            // NoOpCacheEvictor never removes content, so downloaded media stays until it is
            // deleted explicitly.
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    private static synchronized void ensureDownloadManagerInitialized( Context ctx) {
        if (downloadManager == null) {
            downloadManager =
                    new DownloadManager(
                            ctx,
                            getDatabaseProvider(ctx),
                            getDownloadCache(ctx),
                            getHttpDataSourceFactory(ctx),
                            Executors.newFixedThreadPool(/* nThreads= */ 6));
            // The tracker shares the manager and the HTTP factory, so it reports on the same
            // downloads the manager performs.
            downloadTracker = new DownloadTracker( ctx, getHttpDataSourceFactory(ctx), downloadManager);
        }
    }

    private static synchronized DatabaseProvider getDatabaseProvider( Context context) {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    private static synchronized File getDownloadDirectory( Context context) {
        if (downloadDirectory == null) {
            // External app storage is preferred; when it is unavailable and this returns null, the
            // internal files directory is used.
            downloadDirectory = context.getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }


    /**
     * A null write sink makes the cache read-only for this factory, and FLAG_IGNORE_CACHE_ON_ERROR
     * sends reads straight upstream after a cache error.
     */
    private static CacheDataSource.Factory buildReadOnlyCacheDataSource(
            DataSource.Factory upstreamFactory, Cache cache) {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                . setCacheWriteDataSinkFactory(null)
                . setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }
    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private ExoUtil() {}

    /**
     * Nulling the field after release keeps a second call from releasing the same object again.
     */
    private static void releaseMediaDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

}
