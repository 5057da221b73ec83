package ru.welsavia.channelone.tv1player.player.model

/**
 * Buffer sizes of the stream player, in seconds. Zero or negative values keep the player's
 * defaults.
 */
data class LoadControlsProperties(
    val minBufferSec: Int,
    val maxBufferSec: Int,
    val bufferForPlaybackSec: Int,
    val bufferForPlaybackAfterRebufferSec: Int
)
