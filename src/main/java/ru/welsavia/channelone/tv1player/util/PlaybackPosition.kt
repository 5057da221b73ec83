package ru.welsavia.channelone.tv1player.util

/**
 * Where playback should continue, in ms from the start of the stream's current window. The empty
 * position means "where the stream starts" (the live edge for live streams).
 */
data class PlaybackPosition(val positionMs: Long) {

    val isEmpty: Boolean
        get() = positionMs < 0

    companion object {
        @JvmStatic
        fun getEmptyPlaybackPosition(): PlaybackPosition = PlaybackPosition(-1L)
    }
}
