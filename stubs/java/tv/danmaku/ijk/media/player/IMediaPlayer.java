// Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media, not served by any registry): the player
// interface the app's IJK player fragment talks to. Here it is backed by android.media.MediaPlayer
// (see IjkVideoView), so the info codes are MediaPlayer's.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public interface IMediaPlayer {
    int MEDIA_INFO_BUFFERING_START = MediaPlayer.MEDIA_INFO_BUFFERING_START;
    int MEDIA_INFO_BUFFERING_END = MediaPlayer.MEDIA_INFO_BUFFERING_END;
    // android.media.MediaPlayer reports no audio-start event, so this code (outside MediaPlayer's
    // range) never arrives from the stand-in.
    int MEDIA_INFO_AUDIO_RENDERING_START = 10002;

    ITrackInfo[] getTrackInfo();

    int getVideoWidth();

    int getVideoHeight();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
