/*
 * Builds a PlayerDataSource for a live stream from the player configuration, an optional stream
 * resolver, geo data and orbit-dependent data. It first fills the pre-, mid- and pause-roll ad
 * lists from the configured advert positions and then appends the resolver's URLs. It derives the
 * restriction and geo-block settings and creates one Retrofit client, which both the
 * advert-injections repository and the restrictions repository use. Missing strings default to
 * empty and missing geo data to an empty GeoInfo.
 */
package ru.welsavia.channelone.tv1player.player

import android.content.Context
import kotlin.jvm.JvmStatic
import retrofit2.Retrofit
import ru.welsavia.channelone.tv1player.ValvoroSDK
import ru.welsavia.channelone.tv1player.api.RetrofitOkHttpClient
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener
import ru.welsavia.channelone.tv1player.api.mappers.toAdObject
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.api.model.GeoBlockApiInfo
import ru.welsavia.channelone.tv1player.api.model.RestrictionsApiInfo
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.player.model.GeoInfo
import ru.welsavia.channelone.tv1player.player.model.LoadControlsProperties
import ru.welsavia.channelone.tv1player.player.model.OrbitDependentlyDataSource
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.url.Mustache
import ru.welsavia.channelone.tv1player.util.AdvertInjectionsRepository
import ru.welsavia.channelone.tv1player.util.CollectionUtils
import ru.welsavia.channelone.tv1player.util.RestrictionsRepository

object PlayerDataSourceMapper {
    @JvmStatic
    fun mapDataToLivePlayerDataSource(
        liveStreamInfoResolver: LiveStreamInfoResolver?,
        sourceInfo: SourceInfo,
        drmInfo: DrmInfo?,
        playerConfiguration: PlayerConfiguration,
        isAutoPlaybackMainVideo: Boolean,
        geoInfo: GeoInfo?,
        orbitDependentlyDataSource: OrbitDependentlyDataSource?,
        secondaryApiErrorListener: SecondaryApiErrorListener,
        needToShowPreRollSlot: Boolean
    ): PlayerDataSource {
        // Built before the return so the same RestrictionsApiInfo both decides whether a
        // restrictions repository is created and is stored in the data source.
        val restrictionsApiInfo = mapRestrictionsApiInfo(playerConfiguration, orbitDependentlyDataSource)
        val geoBlockApiInfo = mapGeoBlockApiInfo(playerConfiguration)
        // A single client with the configured connect and read timeouts serves both repositories
        // built below.
        val retrofitClient: Retrofit = RetrofitOkHttpClient.getClient(
            ValvoroSDK.getInstance() as Context,
            playerConfiguration.connectTimeout,
            playerConfiguration.readTimeout
        )
        // These lists are filled in two passes, configured positions first and resolver URLs
        // after. Configured ads therefore come before resolver ads in each list.
        val prerollAdUrls = mutableListOf<AdObject>()
        val midrollAdUrls = mutableListOf<AdObject>()
        val pauserollAdUrls = mutableListOf<AdObject>()

        // Null entries and entries whose type is not "ad_position" are skipped, and null ads
        // inside an entry are dropped before conversion. A null advertStream or null adPositions
        // leaves all three lists empty at this point.
        playerConfiguration.advertStream
            ?.adPositions
            ?.mapNotNull { it }
            ?.filter { it.type == "ad_position" }
            ?.map { adEntry ->
                val adUrls: List<AdObject> = adEntry.ads.mapNotNull { ad -> ad?.toAdObject() }
                // Matching is an exact string comparison. Any other position, including
                // differently cased names such as "Preroll", adds nothing.
                when (adEntry.position) {
                    "preroll" -> prerollAdUrls.addAll(adUrls)
                    "midroll" -> midrollAdUrls.addAll(adUrls)
                    "pauseroll" -> pauserollAdUrls.addAll(adUrls)
                }
            }

        // With no resolver nothing is appended, so each list holds only the configured ads.
        prerollAdUrls.addAll(liveStreamInfoResolver?.preRollUrls ?: emptyList())
        midrollAdUrls.addAll(liveStreamInfoResolver?.midRollUrls ?: emptyList())
        pauserollAdUrls.addAll(liveStreamInfoResolver?.pauseRollUrls ?: emptyList())

        // restrictionsRepository is null whenever restrictionsApiInfo is not valid.
        // mediaScopeCustomMetadata starts with one entry, keyed by the VALVORO_SLUG mustache key,
        // whose value may be null.
        return PlayerDataSource(
            sourceInfo = sourceInfo,
            drmInfo = drmInfo,
            videoTitle = playerConfiguration.videoTitle ?: "",
            isAutoPlaybackMainVideo = isAutoPlaybackMainVideo,
            pauserollDelay = playerConfiguration.pauseRollDelay,
            tvisServerUrl = playerConfiguration.tvisServerUrl ?: "",
            tvisDisplayAtMaxGapSec = playerConfiguration.tvisDisplayAtMaxGapSec,
            prerollsAdUrls = prerollAdUrls,
            pauserollAdUrls = pauserollAdUrls,
            midrollAdUrls = midrollAdUrls,
            adFoxAdEnabled = playerConfiguration.isUsingAdInjections,
            adSendCookies = playerConfiguration.isAdSendCookies,
            isPlayingInBackground = playerConfiguration.isPlayingInBackground,
            needToShowPreRollSlot = needToShowPreRollSlot,
            isProgressBarVisible = playerConfiguration.isProgressBarVisible,
            adfoxGetIdUrl = playerConfiguration.adfoxGetIdUrl ?: "",
            advertInjectionsRepository = getAdvertInjectionsRepository(retrofitClient, orbitDependentlyDataSource, secondaryApiErrorListener),
            restrictionsRepository = getRestrictionsRepository(retrofitClient, restrictionsApiInfo, secondaryApiErrorListener),
            restrictionPollingInterval = playerConfiguration.scheduleRefreshPeriod,
            midrollOnStartTimeoutMs = playerConfiguration.midrollOnStartTimeout,
            geoInfo = geoInfo ?: GeoInfo.createEmptyGeoInfo(),
            restrictionsApiInfo = restrictionsApiInfo,
            geoBlockApiInfo = geoBlockApiInfo,
            loadControlsSettings = mapLoadControlSettings(playerConfiguration),
            enableTNSHeartbeatDuringAds = playerConfiguration.isEnableTnsHeartbeatDuringAds,
            isAdGoToWarningEnabled = playerConfiguration.isAdGoToWarningEnabled,
            useTvisModule = playerConfiguration.useTvisModule,
            mediaScopeCustomMetadata = mutableMapOf<String?, String?>(Mustache.VALVORO_SLUG.getMustacheKey() to playerConfiguration.valvoroSlug),
        )
    }

    /**
     * The schedule URL is null when no orbit-dependent data is given. The repository is still
     * created in that case.
     */
    private fun getAdvertInjectionsRepository(
        retrofitClient: Retrofit,
        orbitDependentlyDataSource: OrbitDependentlyDataSource?,
        secondaryApiErrorListener: SecondaryApiErrorListener
    ): AdvertInjectionsRepository {
        return AdvertInjectionsRepository.createInstance(
            retrofitClient,
            orbitDependentlyDataSource?.adInjectionsScheduleUrl,
            secondaryApiErrorListener
        )
    }

    private fun getRestrictionsRepository(
        retrofitClient: Retrofit,
        restrictionsApiInfo: RestrictionsApiInfo,
        secondaryApiErrorListener: SecondaryApiErrorListener
    ): RestrictionsRepository? {
        // Only valid restriction info gets a repository. Otherwise null is stored, and consumers
        // of the data source must handle its absence.
        return if (restrictionsApiInfo.isValid) {
            // Merges the single restrictions URL and the URL list into one list through
            // createValidList, which is then handed to the repository.
            val url = CollectionUtils.createValidList(
                restrictionsApiInfo.restrictionsApiUrl,
                restrictionsApiInfo.restrictionsApiUrls
            )
            RestrictionsRepository.createInstance(retrofitClient, url, secondaryApiErrorListener)
        } else {
            null
        }
    }

    private fun mapRestrictionsApiInfo(
        playerConfiguration: PlayerConfiguration,
        orbitDependentlyDataSource: OrbitDependentlyDataSource?
    ): RestrictionsApiInfo {
        val period: Long = getRestrictionRefreshPeriod(playerConfiguration)
        // Without orbit-dependent data the API URL is an empty string. Combined with the empty
        // list, validity is then left to RestrictionsApiInfo.
        return RestrictionsApiInfo(
            orbitDependentlyDataSource?.adRestrictionsApiUrl ?: "",
            listOf(),
            playerConfiguration.restrictionsReplacementUrl ?: "",
            period
        )
    }

    private fun mapGeoBlockApiInfo(playerConfiguration: PlayerConfiguration): GeoBlockApiInfo {
        // Copies the four geo settings unchanged, with no defaults or checks applied here.
        return GeoBlockApiInfo(
            playerConfiguration.allowedCountries,
            playerConfiguration.forbiddenCountries,
            playerConfiguration.geoRestrictionsReplacementMimeType,
            playerConfiguration.geoRestrictionsReplacementUrl
        )
    }

    // Periods below 10 seconds fall back to 60 seconds.
    private fun getRestrictionRefreshPeriod(playerConfiguration: PlayerConfiguration): Long {
        // The threshold is inclusive. For example, 10000 is kept, while 9999, 0 or a negative
        // value all become 60000.
        return if (playerConfiguration.restrictionsRefreshPeriod >= 10000L) {
            playerConfiguration.restrictionsRefreshPeriod
        } else {
            60000L
        }
    }

    /**
     * Buffer values are taken straight from the configuration in seconds, with no range checks at
     * this step.
     */
    private fun mapLoadControlSettings(playerConfiguration: PlayerConfiguration): LoadControlsProperties {
        return LoadControlsProperties(
            playerConfiguration.minBufferSec,
            playerConfiguration.maxBufferSec,
            playerConfiguration.bufferForPlaybackSec,
            playerConfiguration.bufferForPlaybackSec
        )
    }
}
