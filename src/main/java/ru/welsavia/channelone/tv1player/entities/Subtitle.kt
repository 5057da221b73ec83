package ru.welsavia.channelone.tv1player.entities

/**
 * A subtitle track of the stream. id is the track's format id, which the player uses to select it.
 */
data class Subtitle(
    val id: String?,
    val label: String?,
    val language: String?
)
