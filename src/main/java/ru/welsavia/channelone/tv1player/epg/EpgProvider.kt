package ru.welsavia.channelone.tv1player.epg

import ru.welsavia.channelone.tv1player.api.entries.AdPositionEntry

/**
 * Programme guide data of the channel that can override the configured ads: the host supplies it
 * when it knows the current programme.
 */
interface EpgProvider {

    /**
     * Ad positions of the current programme; null when the guide has no ad data for it, in which
     * case the configured ads apply.
     */
    fun getCurrentAd(): List<AdPositionEntry?>?

    /**
     * The interactive (TVIS) server of the current programme, or null for the configured one.
     */
    fun getCurrentTvisUrl(): String?
}
