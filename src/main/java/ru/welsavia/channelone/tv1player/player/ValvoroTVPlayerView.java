/*
 * Contract for a video player that a caller drives. start supplies a data source, a statistics
 * tracker and an EpgProvider, and says whether playback begins once ready. setDisplay binds an
 * ExoPlayer StyledPlayerView. The remaining methods control playback, volume, subtitles and
 * quality, or report the player's position, state and content type.
 */
package ru.welsavia.channelone.tv1player.player;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.Date;

import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.entities.Subtitle;
import ru.welsavia.channelone.tv1player.epg.EpgProvider;
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource;
import ru.welsavia.channelone.tv1player.player.model.VolumeState;
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatisticTracker;

public interface ValvoroTVPlayerView {

    void start(PlayerDataSource dataSource, boolean playWhenReady, ValvoroStatisticTracker player, EpgProvider epgProvider);

    void setDisplay(StyledPlayerView playerView);

    void stop();

    void pause();

    void resume();

    void seekTo(long timeMs);

    long getDuration();

    long getCurrentPlaybackPosition();

    float getVolume();

    void setVolume(float volume);

    Date getCurrentTime();

    VideoPlayer.State getState();

    boolean getSeekState();

    boolean getFullScreenState();

    void setVolumeEnabled(boolean isEnabled);
    /**
     * Subtitle and quality changes return a boolean instead of throwing.
     */
    boolean enableSubtitles(Subtitle subtitle);
    boolean disableSubtitles();

    String getTitle();
    Quality getQuality();
    boolean setQuality(Quality quality);

    int getCurrentWindowIndex();

    VideoPlayer.ContentType getContentType();

    VolumeState getVolumeState();
}
