package ru.welsavia.channelone.tv1player.player.model

/**
 * The quartile of a playing ad at which the next ad of the slot starts to preload.
 */
enum class AdQuartile {
    FIRST,
    SECOND,
    THIRD
}
