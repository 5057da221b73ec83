package ru.welsavia.channelone.tv1player.entities

/**
 * A playback failure as the host sees it: the player's numeric error code and its message.
 */
data class PlayerError(
    val code: Int,
    val message: String
)
