// Stand-in for ijkplayer's ITrackInfo (tv.danmaku.ijk.media, not served by any registry): one track
// of the playing stream. The track types are those of android.media.MediaPlayer.TrackInfo, which
// backs the stand-in.
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaPlayer;

public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_VIDEO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
    int MEDIA_TRACK_TYPE_AUDIO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
    int MEDIA_TRACK_TYPE_SUBTITLE = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;

    int getTrackType();

    String getLanguage();

    /** A one-line description of the track's format. */
    String getInfoInline();
}
