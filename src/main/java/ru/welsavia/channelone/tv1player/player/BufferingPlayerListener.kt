package ru.welsavia.channelone.tv1player.player

/**
 * Told when the stream player starts and stops waiting for media.
 */
interface BufferingPlayerListener {
    fun onBufferingChanged(isBuffering: Boolean)
}
