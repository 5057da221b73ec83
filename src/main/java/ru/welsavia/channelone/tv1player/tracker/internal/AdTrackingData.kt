package ru.welsavia.channelone.tv1player.tracker.internal

import ru.welsavia.channelone.tv1player.player.model.AdType

/**
 * What the statistics know about one ad: its slot and, once loaded, its VAST address, creative
 * and banner.
 */
data class AdTrackingData(
    val adType: AdType,
    val vastURL: String? = null,
    val creativeURL: String? = null,
    val creativeMimetype: String? = null,
    val bannerId: String? = null
)
