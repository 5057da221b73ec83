package ru.welsavia.channelone.tv1player.player.model

/**
 * The broadcast orbit the player chose for the viewer's time zone.
 *
 * @param utcOffsetHours the viewer's offset from UTC that the choice was made for
 */
data class OrbitInfo(
    val id: String,
    val title: String,
    val utcOffsetHours: Int
)
