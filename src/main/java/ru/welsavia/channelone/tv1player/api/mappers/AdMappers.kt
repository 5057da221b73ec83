package ru.welsavia.channelone.tv1player.api.mappers

import ru.welsavia.channelone.tv1player.api.entries.AdEntry
import ru.welsavia.channelone.tv1player.api.model.AdObject

private const val TYPE_MODERN = "modern"
private const val TYPE_YANDEX_INSTREAM = "yandex_instream"

/**
 * Null for an unknown type or an entry without its address (ad server url or Yandex page id).
 */
fun AdEntry.toAdObject(): AdObject? = when (type) {
    TYPE_MODERN -> adServerUrl?.let { AdObject.Modern(it) }
    TYPE_YANDEX_INSTREAM -> yandexAdsNetworkPageId?.takeIf { it.isNotBlank() }?.let { pageId ->
        AdObject.YandexInstream(
            yandexAdsNetworkPageId = pageId,
            yandexAdsNetworkCategory = yandexAdsNetworkCategory ?: "",
            yandexAdsNetworkParams = yandexAdsNetworkParams.orEmpty()
        )
    }
    else -> null
}
