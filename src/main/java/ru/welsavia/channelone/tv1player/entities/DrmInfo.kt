package ru.welsavia.channelone.tv1player.entities

/**
 * Widevine licence server of a protected stream, with the headers the licence request needs.
 */
data class DrmInfo(
    val licenseUrl: String,
    val licenseHeaders: Map<String, String> = emptyMap()
)
