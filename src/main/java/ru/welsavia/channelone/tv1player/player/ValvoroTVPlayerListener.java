package ru.welsavia.channelone.tv1player.player;

import ru.welsavia.channelone.tv1player.player.model.OrbitInfo;

/**
 * Events of the player fragment for its host.
 */
public interface ValvoroTVPlayerListener {

    /**
     * The player is built and its api may be used; called once per fragment.
     */
    void onInitValvoroTVPlayer(ValvoroTvPlayerApi valvoroTvPlayerApi);

    /**
     * An ad starts (true) or the player returns to the stream (false).
     */
    void onAdvertValvoroTVPlayer(boolean run);

    /**
     * The viewer left a playing ad, e.g. for the advertiser's link.
     */
    void onPausedAdvertValvoroTVPlayer();

    /**
     * @param code what failed; null when unknown
     */
    void onErrorValvoroTVPlayer(String message, VideoPlayer.ErrorCode code);

    void onTimelineChanged(long duration);

    void onMute(boolean isMute);

    void onPlayClick();

    void onPauseClick();

    void onStopClick();

    void onQualityClick();

    void onSubtitlesButtonClick();

    void onOrbitChanged(OrbitInfo orbitInfo);

    void onVideoResolutionChanged(int width, int height);
}
