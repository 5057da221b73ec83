package ru.welsavia.channelone.tv1player.player.model

/**
 * Ad slots of the player: before the stream, inside it and while it is paused.
 */
enum class AdType {
    PREROLL,
    MIDROLL,
    PAUSEROLL
}
