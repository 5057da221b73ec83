package ru.welsavia.channelone.tv1player.api.model

/**
 * One ad of a slot, in the form the player's ad viewers take it.
 */
sealed class AdObject {

    /**
     * An ad served by a VAST ad server; the url may hold mustache and bracket placeholders.
     */
    data class Modern(val adServerUrl: String) : AdObject()

    /**
     * An instream ad of the Yandex ad network.
     */
    data class YandexInstream(
        val yandexAdsNetworkPageId: String,
        val yandexAdsNetworkCategory: String,
        val yandexAdsNetworkParams: Map<String, String>
    ) : AdObject()
}
