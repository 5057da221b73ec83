package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.api.model.AdObject

/**
 * A host-side source of further ads for a live stream; they are played after the configured ads
 * of each slot.
 */
interface LiveStreamInfoResolver {
    val preRollUrls: List<AdObject>
    val midRollUrls: List<AdObject>
    val pauseRollUrls: List<AdObject>
}
