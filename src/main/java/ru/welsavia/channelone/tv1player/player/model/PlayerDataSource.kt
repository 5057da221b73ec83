package ru.welsavia.channelone.tv1player.player.model

import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.api.model.GeoBlockApiInfo
import ru.welsavia.channelone.tv1player.api.model.RestrictionsApiInfo
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.util.AdvertInjectionsRepository
import ru.welsavia.channelone.tv1player.util.RestrictionsRepository

/**
 * Everything a player needs to play one live stream with its ads, built by PlayerDataSourceMapper.
 *
 * @param pauserollDelay ms of pause before the pauseroll slot starts
 * @param restrictionPollingInterval ms between reads of the ad injection schedule
 * @param midrollOnStartTimeoutMs ms after the stream starts during which no midroll is shown
 * @param mediaScopeCustomMetadata extra {{placeholder}} values for ad and tracking addresses
 */
class PlayerDataSource(
    val sourceInfo: SourceInfo,
    val drmInfo: DrmInfo?,
    val videoTitle: String,
    private val isAutoPlaybackMainVideo: Boolean,
    val pauserollDelay: Long,
    val tvisServerUrl: String,
    val tvisDisplayAtMaxGapSec: Int,
    prerollsAdUrls: List<AdObject>,
    pauserollAdUrls: List<AdObject>,
    midrollAdUrls: List<AdObject>,
    val adFoxAdEnabled: Boolean,
    val adSendCookies: Boolean,
    val isPlayingInBackground: Boolean,
    val needToShowPreRollSlot: Boolean,
    val isProgressBarVisible: Boolean,
    val adfoxGetIdUrl: String,
    val advertInjectionsRepository: AdvertInjectionsRepository,
    val restrictionsRepository: RestrictionsRepository?,
    val restrictionPollingInterval: Long,
    val midrollOnStartTimeoutMs: Long,
    val geoInfo: GeoInfo,
    val restrictionsApiInfo: RestrictionsApiInfo,
    val geoBlockApiInfo: GeoBlockApiInfo,
    val loadControlsSettings: LoadControlsProperties,
    private val enableTNSHeartbeatDuringAds: Boolean,
    val isAdGoToWarningEnabled: Boolean,
    val useTvisModule: Boolean,
    val mediaScopeCustomMetadata: MutableMap<String?, String?>
) {
    val preRollUrls: List<AdObject> = prerollsAdUrls
    val midRollUrls: List<AdObject> = midrollAdUrls
    val pauseRollUrls: List<AdObject> = pauserollAdUrls

    /**
     * Whether the stream starts playing by itself once it is ready (and after a preroll slot).
     */
    fun isAutoPlaybackMainVideo(): Boolean = isAutoPlaybackMainVideo

    /**
     * Whether the audience measurement (TNS) heartbeat keeps running while ads play.
     */
    fun isEnableTnsHeartbeatDuringAds(): Boolean = enableTNSHeartbeatDuringAds
}
