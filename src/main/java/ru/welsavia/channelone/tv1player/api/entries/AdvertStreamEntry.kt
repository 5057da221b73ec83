package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName

/**
 * The ad part of the remote configuration (and of an EPG entry): the ad positions of the stream.
 */
class AdvertStreamEntry(
    @SerializedName("ad_positions")
    val adPositions: List<AdPositionEntry?>?
)

/**
 * One ad position. Only entries of type "ad_position" are ad slots; position is "preroll",
 * "midroll" or "pauseroll".
 */
class AdPositionEntry(
    @SerializedName("type")
    val type: String?,
    @SerializedName("position")
    val position: String?,
    @SerializedName("ads")
    private val adList: List<AdEntry?>?
) {
    val ads: List<AdEntry?>
        get() = adList.orEmpty()
}

/**
 * One ad as the configuration names it: "modern" (a VAST ad server url) or "yandex_instream".
 */
class AdEntry(
    @SerializedName("type")
    val type: String?,
    @SerializedName("ad_server_url")
    val adServerUrl: String?,
    @SerializedName("yandex_ads_network_page_id")
    val yandexAdsNetworkPageId: String?,
    @SerializedName("yandex_ads_network_category")
    val yandexAdsNetworkCategory: String?,
    @SerializedName("yandex_ads_network_params")
    val yandexAdsNetworkParams: Map<String, String>?
)
