package ru.valvoro.ctc_android_adsdk.adSettings

/**
 * One ad as the processing listeners are told about it. Every field may be unknown (null), e.g. for
 * an ad break that reported no ad.
 *
 * @param vastSessionId groups the events of one VAST processing session
 */
data class AdData(
    val id: String? = null,
    val vastUrl: String? = null,
    val vastSessionId: String? = null,
    val contentUrl: String? = null,
    val contentType: String? = null,
    val bannerId: String? = null
)
