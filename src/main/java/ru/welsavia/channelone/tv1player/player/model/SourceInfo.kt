package ru.welsavia.channelone.tv1player.player.model

/**
 * The stream to play.
 */
data class SourceInfo(
    val url: String
)
