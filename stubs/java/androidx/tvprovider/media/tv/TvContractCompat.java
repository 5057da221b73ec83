// Stand-in for androidx.tvprovider's TvContractCompat (androidx.tvprovider is not served by any
// registry): the URIs and constants the app uses, taken from the platform's android.media.tv.TvContract,
// so rows go to the system TV provider through the ContentResolver.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;

public final class TvContractCompat {

    private TvContractCompat() {
    }

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }

    public static Uri buildWatchNextProgramUri(long watchNextProgramId) {
        return TvContract.buildWatchNextProgramUri(watchNextProgramId);
    }

    /**
     * Asks the system to show the channel on the home screen. Preview channels exist only from
     * Android O on, so older platforms have nothing to ask.
     */
    public static void requestChannelBrowsable(Context context, long channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            TvContract.requestChannelBrowsable(context, channelId);
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;

        private Channels() {
        }
    }

    public interface PreviewProgramColumns {
        int TYPE_TV_SERIES = TvContract.PreviewPrograms.TYPE_TV_SERIES;
        int TYPE_TV_SEASON = TvContract.PreviewPrograms.TYPE_TV_SEASON;
        int TYPE_TV_EPISODE = TvContract.PreviewPrograms.TYPE_TV_EPISODE;
        int TYPE_EVENT = TvContract.PreviewPrograms.TYPE_EVENT;
        int TYPE_CHANNEL = TvContract.PreviewPrograms.TYPE_CHANNEL;
        int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
        int ASPECT_RATIO_2_3 = TvContract.PreviewPrograms.ASPECT_RATIO_2_3;
    }

    public static final class PreviewPrograms implements PreviewProgramColumns {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;

        private PreviewPrograms() {
        }
    }

    public static final class WatchNextPrograms implements PreviewProgramColumns {
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;

        private WatchNextPrograms() {
        }
    }
}
