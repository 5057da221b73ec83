package ru.welsavia.channelone.tv1player.player;

/**
 * What the host may do with the player once the fragment reports it ready.
 */
public interface ValvoroTvPlayerApi extends ValvoroTVPlayerView {

    /**
     * The address of the stream being played.
     */
    String getSteamUrl();

    /**
     * Bitrate of the video rendition being played, bit/s; 0 while unknown.
     */
    int getBitrate();

    void onVideoResolutionChangedListener(VideoPlayer.OnVideoResolutionChangedListener listener);

    void setAdEventsListener(AdEventsListener listener);

    void setOnErrorListener(VideoPlayer.OnErrorListener listener);

    void setOnMetadataChangeListener(VideoPlayer.OnMetadataChangeListener listener);

    void setOnSubtitlesAvailableListener(VideoPlayer.OnSubtitlesAvailableListener listener);
}
