package ru.valvoro.ctc_android_adsdk.yandex;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.yandex.mobile.ads.instream.player.ad.InstreamAdPlayer;
import com.yandex.mobile.ads.video.playback.model.VideoAd;

/**
 * The player the Yandex instream ad breaks are shown with: an ExoPlayer drawing in the given
 * PlayerView. The library hands it the video ad of a break; currentAd is that ad, null while there
 * is none.
 */
public class SampleInstreamAdPlayer implements InstreamAdPlayer {
    private final PlayerView exoPlayerView;
    private ExoPlayer player;
    private VideoAd currentAd;

    public SampleInstreamAdPlayer(PlayerView exoPlayerView) {
        this.exoPlayerView = exoPlayerView;
        player = new ExoPlayer.Builder(exoPlayerView.getContext()).build();
        exoPlayerView.setUseController(false);
        exoPlayerView.setPlayer(player);
    }

    @Nullable
    public VideoAd getCurrentAd() {
        return currentAd;
    }

    /**
     * Milliseconds of the given ad; 0 unless it is the ad loaded in the player and its length is known.
     */
    public long getAdDuration(VideoAd videoAd) {
        if (player == null || videoAd == null || videoAd != currentAd)
            return 0;
        return Math.max(0, player.getDuration());
    }

    /**
     * Frees the player; calling it again does nothing.
     */
    public void release() {
        if (player != null) {
            exoPlayerView.setPlayer(null);
            player.release();
            player = null;
        }
        currentAd = null;
    }
}
