package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.entities.Subtitle

/**
 * Events of the stream player (VideoPlayer) for the control panel.
 */
interface PlayerCallbacks {
    fun onPreparing()
    fun onPrepared()
    fun onStarted()
    fun onResume()
    fun onPause()
    fun onStartSeek()
    fun onSeekComplete()
    fun onTimeLineChanged(timestamp: Long)
    fun onStop()
    fun onError(ex: Exception)

    /**
     * Both in ms.
     */
    fun updateTimeInfo(duration: Int, currentPosition: Int)
    fun updateBufferingInfo(percent: Int)
    fun onMute(mute: Boolean)
    fun onSubtitlesReceived(isReceived: Boolean)
    fun onSubtitlesChanged(subtitles: Subtitle?)
}
