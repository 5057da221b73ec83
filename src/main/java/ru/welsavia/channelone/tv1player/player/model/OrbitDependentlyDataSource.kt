package ru.welsavia.channelone.tv1player.player.model

/**
 * Addresses that differ between the broadcast orbits (time-shifted regional feeds) of a channel.
 */
data class OrbitDependentlyDataSource(
    val adInjectionsScheduleUrl: String?,
    val adRestrictionsApiUrl: String?
)
