package ru.valvoro.ctc_android_adsdk

/**
 * Told how a PlayerLayerView's playback goes. Times are in seconds, bitrates in bits per second.
 */
interface PlayerLayerViewDelegate {
    fun playerIsPlaying(player: PlayerLayerView, playing: Boolean)

    /** Called several times a second while the video plays. */
    fun playerPlayTimeDidChange(player: PlayerLayerView, currentTime: Double, totalTime: Double)

    /** The video's format changed to another bitrate. */
    fun playerBitrateChanged(player: PlayerLayerView, oldBitrate: Double, newBitrate: Double)

    /** How far the video is loaded, told with each time update. */
    fun playerLoadedTimeDidChange(player: PlayerLayerView, loadedDuration: Double, totalDuration: Double)

    fun playerStateDidChanged(player: PlayerLayerView, state: PlayerState)
}
