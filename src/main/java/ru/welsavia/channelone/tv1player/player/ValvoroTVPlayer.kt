package ru.welsavia.channelone.tv1player.player

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.valvoro.tvis.TvisSDK
import ru.welsavia.channelone.tv1player.api.mappers.toAdObject
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.p2p.TeleportBufferingListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.ContentType
import ru.welsavia.channelone.tv1player.player.VideoPlayer.State
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.player.model.VolumeState
import ru.welsavia.channelone.tv1player.tracker.internal.AdTrackingData
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatisticTracker
import ru.welsavia.channelone.tv1player.url.AdBracketResolver
import ru.welsavia.channelone.tv1player.url.AdMustacheResolver
import ru.welsavia.channelone.tv1player.util.AdvertInjectionsRepository
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.RestrictionsRepository

/**
 * The live player: plays the stream of a PlayerDataSource in videoContainer and decides when the
 * ad slots run. Prerolls run at the start, midrolls when the broadcast's ad injection schedule
 * opens a slot, pauserolls after the viewer has paused for a while. How a slot is filled and
 * shown is left to the subclass. Restricted or geo-blocked content is replaced by the configured
 * replacement stream. All methods run on the main thread.
 *
 * completionCallbacksListener and adEventsListener are for the subclass's ad views; the base
 * class reports buffering of the stream to bufferingPlayerListener and teleportBufferingListener.
 */
abstract class ValvoroTVPlayer(
    private val context: Context,
    private val videoPanel: VideoPanel,
    userAgent: String,
    private val videoContainer: StyledPlayerView,
    completionCallbacksListener: CompletionCallbacks,
    private val bufferingPlayerListener: BufferingPlayerListener,
    private val teleportBufferingListener: TeleportBufferingListener,
    adEventsListener: AdEventsListener,
    private val isFirstStart: Boolean,
    private val inPictureInPicture: Boolean
) : ValvoroTvPlayerApi, CoroutineScope {

    private val job = SupervisorJob()
    private val mainHandler = Handler(Looper.getMainLooper())

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    protected val mUserAgent: String = userAgent

    internal val mVideoPlayer = VideoPlayer(context, userAgent)

    internal lateinit var playerDataSource: PlayerDataSource

    protected var valvoroStatisticTracker: ValvoroStatisticTracker? = null
    protected var epgProvider: EpgProvider? = null
    protected var tvisSDK: TvisSDK? = null
    protected lateinit var adMustacheResolver: AdMustacheResolver
    protected val adBracketResolver = AdBracketResolver()

    /**
     * The host's listener of ad events (setAdEventsListener); the subclass's ad views report to
     * the listener given to the constructor, which the fragment forwards here.
     */
    internal var hostAdEventsListener: AdEventsListener? = null

    /**
     * Initial bitrate estimate for the stream player, bit/s; 0 keeps ExoPlayer's estimate.
     */
    internal var initialBitrate: Long = 0L

    protected val needToShowProgressBar: Boolean
        get() = playerDataSource.isProgressBarVisible

    private var released = false
    private var hidden = false
    private var restrictions: RestrictionsRepository.Restrictions? = null
    private var firstPlayTracked = false
    private var mainContentPlaying = false
    private var streamStartTime = 0L
    private var midRollSlotTime: Long? = null
    private var lastAdSlotFinished = 0L
    private var injections: List<AdvertInjectionsRepository.AdInjection> = emptyList()
    private val handledInjections = HashSet<Long>()

    private var heartbeatJob: Job? = null
    private var tnsHeartbeatJob: Job? = null
    private var pauseRollJob: Job? = null

    //region Ad slots, implemented by the subclass

    abstract fun preparePreRolls(preRollUrls: List<AdObject>): Boolean
    abstract fun prepareMidRolls(midRollUrls: List<AdObject>)
    abstract fun preparePauseRolls(pauseRollUrls: List<AdObject>)

    /**
     * @param freeTimeForAdSec how much of the slot is left
     * @param startMidRollSlotTime the slot's start on the broadcast clock, epoch ms
     */
    abstract fun tryShowMidRollSlot(freeTimeForAdSec: Long, startMidRollSlotTime: Long)
    abstract fun tryShowPauseRollSlot()

    /**
     * Ends the ad shown now, if any, and returns to the stream.
     */
    abstract fun stopAdIfNeed()
    abstract fun releaseAdManagers()
    abstract fun clearCurrentAd()
    abstract fun startTvisServiceIfNeed()
    abstract fun stopTvisService()
    abstract fun getPlayerContentType(): ContentType

    /**
     * Fills the preroll slot: the EPG's preroll ads when the guide has ad data for the current
     * programme, otherwise the configured ones. The subclass then shows the slot.
     */
    open fun tryShowPreRollSlot() {
        epgProvider?.getCurrentAd()
            ?.filterNotNull()
            ?.filter { it.type == "ad_position" }
            ?.forEach { adPositionEntry ->
                if (adPositionEntry.position == "preroll") {
                    preparePreRolls(adPositionEntry.ads.mapNotNull { it?.toAdObject() })
                }
            } ?: run {
            preparePreRolls(playerDataSource.preRollUrls)
        }
    }

    //endregion

    //region ValvoroTVPlayerView

    override fun start(
        dataSource: PlayerDataSource,
        playWhenReady: Boolean,
        player: ValvoroStatisticTracker?,
        epgProvider: EpgProvider?
    ) {
        playerDataSource = dataSource
        valvoroStatisticTracker = player
        this.epgProvider = epgProvider
        adMustacheResolver = AdMustacheResolver(dataSource.mediaScopeCustomMetadata)

        mVideoPlayer.setPlayerView(videoContainer)
        mVideoPlayer.onBufferingChanged = { buffering ->
            bufferingPlayerListener.onBufferingChanged(buffering)
            if (buffering && mVideoPlayer.contentType == ContentType.MAIN) {
                teleportBufferingListener.onBuffering()
            }
        }
        mVideoPlayer.onEnded = { ifNeedTrackMainContentEnd() }
        streamStartTime = System.currentTimeMillis()

        if (dataSource.geoBlockApiInfo.isBlocked(dataSource.geoInfo.countryCode)) {
            Loggi.w("Stream is geo-blocked for ${dataSource.geoInfo.countryCode}")
            showReplacement(
                dataSource.geoBlockApiInfo.geoRestrictionsReplacementUrl,
                dataSource.geoBlockApiInfo.geoRestrictionsReplacementMimeType,
                ContentType.GEO_BLOCKED
            )
            return
        }

        startRestrictionsPolling()
        startAdInjectionsPolling()

        if (dataSource.needToShowPreRollSlot && !isInPictureInPicture()) {
            tryShowPreRollSlot()
        } else {
            mVideoPlayer.setState(State.PREPARING, ContentType.MAIN)
            showMainVideo(playWhenReady = playWhenReady, removeLastImage = true)
            startHeartbeats()
            trackFirstPlayOrAdIfNeed()
        }
        startTvisServiceIfNeed()
    }

    override fun setDisplay(playerView: StyledPlayerView) {
        mVideoPlayer.setPlayerView(playerView)
    }

    /**
     * Releases the player; it can't be started again.
     */
    override fun stop() {
        if (released) return
        releaseAdManagers()
        stopTvisService()
        stopHeartbeat()
        stopHeartbeatTns()
        ifNeedTrackMainContentEnd()
        pauseRollJob?.cancel()
        mVideoPlayer.setState(State.STOPPED, mVideoPlayer.contentType)
        mVideoPlayer.release()
        released = true
        // Coroutines posted just before (such as clearing the current ad) still run first.
        mainHandler.post { job.cancel() }
    }

    /**
     * Pauses the stream; after the configured delay the pauseroll slot starts.
     */
    override fun pause() {
        if (released) return
        mVideoPlayer.setState(State.PAUSED, getPlayerContentType())
        if (getPlayerContentType() != ContentType.MAIN) return
        pauseRollJob?.cancel()
        pauseRollJob = launch {
            delay(playerDataSource.pauserollDelay.coerceAtLeast(0L))
            if (state == State.PAUSED && getPlayerContentType() == ContentType.MAIN) {
                tryShowPauseRollSlot()
            }
        }
    }

    /**
     * Resuming during an ad (a pauseroll) ends it; the stream continues.
     */
    override fun resume() {
        if (released) return
        pauseRollJob?.cancel()
        if (getPlayerContentType() == ContentType.ADVERT) {
            stopAdIfNeed()
        } else {
            mVideoPlayer.setState(State.STARTED, getPlayerContentType())
        }
    }

    override fun seekTo(timeMs: Long) {
        mVideoPlayer.seekTo(timeMs)
    }

    override fun getDuration(): Long = mVideoPlayer.getDuration()

    override fun getCurrentPlaybackPosition(): Long = mVideoPlayer.getCurrentPosition()

    override fun getCurrentTime(): Date = mVideoPlayer.getCurrentTime()

    override fun getState(): State = mVideoPlayer.currentState

    override fun getSeekState(): Boolean = mVideoPlayer.isSeekInProgress

    /**
     * The player always fills the view it is given; there is no separate full-screen mode.
     */
    override fun getFullScreenState(): Boolean = true

    override fun setVolumeEnabled(isEnabled: Boolean) {
        if (isEnabled) mVideoPlayer.restoreVolume() else mVideoPlayer.muteVolume()
    }

    override fun enableSubtitles(subtitle: Subtitle): Boolean = mVideoPlayer.enableSubtitles(subtitle)

    override fun disableSubtitles(): Boolean = mVideoPlayer.disableSubtitles()

    override fun getTitle(): String = if (::playerDataSource.isInitialized) playerDataSource.videoTitle else ""

    override fun getQuality(): Quality = mVideoPlayer.quality

    override fun setQuality(quality: Quality): Boolean = mVideoPlayer.setQuality(quality)

    override fun getCurrentWindowIndex(): Int = mVideoPlayer.getCurrentWindowIndex()

    override fun getContentType(): ContentType = getPlayerContentType()

    override fun getVolumeState(): VolumeState =
        if (mVideoPlayer.isMuted()) VolumeState.MUTED else VolumeState.UNMUTED

    //endregion

    //region ValvoroTvPlayerApi

    override fun getSteamUrl(): String = mVideoPlayer.streamUrl

    override fun getBitrate(): Int = mVideoPlayer.getBitrate()

    override fun setAdEventsListener(listener: AdEventsListener?) {
        hostAdEventsListener = listener
    }

    override fun setOnErrorListener(listener: VideoPlayer.OnErrorListener?) {
        mVideoPlayer.onErrorListener = listener
    }

    override fun setOnMetadataChangeListener(listener: VideoPlayer.OnMetadataChangeListener?) {
        mVideoPlayer.onMetadataChangeListener = listener
    }

    override fun setOnSubtitlesAvailableListener(listener: VideoPlayer.OnSubtitlesAvailableListener?) {
        mVideoPlayer.onSubtitlesAvailableListener = listener
    }

    //endregion

    //region Stream

    /**
     * Loads the stream (or, while the broadcast is restricted, its replacement).
     *
     * @param removeLastImage drop the last frame shown before, e.g. of an earlier stream
     */
    internal fun showMainVideo(playWhenReady: Boolean, removeLastImage: Boolean) {
        if (released) return
        if (restrictions?.isBroadcastAllowed == false) {
            showRestrictionReplacement()
            return
        }
        if (removeLastImage) mVideoPlayer.resetDisplay()
        mVideoPlayer.prepare(
            playerDataSource.sourceInfo.url,
            playerDataSource.drmInfo,
            null,
            playerDataSource.loadControlsSettings,
            initialBitrate,
            playWhenReady
        )
    }

    /**
     * Hides the stream while an ad plays; the progress indicator shows until the ad appears.
     */
    internal fun disableStreamPlayer(showProgressBar: Boolean) {
        videoContainer.visibility = View.INVISIBLE
        if (showProgressBar) videoPanel.showLoading()
    }

    internal fun enableStreamPlayer() {
        videoContainer.visibility = View.VISIBLE
        videoPanel.hideLoading()
    }

    private fun showRestrictionReplacement() {
        showReplacement(playerDataSource.restrictionsApiInfo.restrictionsReplacementUrl, null, ContentType.RESTRICTION)
    }

    /**
     * Plays the replacement of blocked content; without one the stream player just stops.
     */
    private fun showReplacement(url: String?, mimeType: String?, contentType: ContentType) {
        if (url.isNullOrBlank()) {
            mVideoPlayer.setState(State.STOPPED, contentType)
            return
        }
        mVideoPlayer.resetDisplay()
        mVideoPlayer.prepare(url, null, mimeType, playerDataSource.loadControlsSettings, initialBitrate, true)
        mVideoPlayer.setState(State.STARTED, contentType)
        enableStreamPlayer()
    }

    //endregion

    //region State for the ad slots

    /**
     * The fragment reports here when the player goes out of sight (host stopped) and back.
     */
    internal fun setPlayerHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    internal fun isPlayerHidden(): Boolean = hidden

    internal fun isPlayerReleased(): Boolean = released

    internal fun isInPictureInPicture(): Boolean = inPictureInPicture

    /**
     * With no guide data ads are allowed; a programme whose guide lists no ad positions has none.
     */
    internal fun isAdsAllowedFromEpg(): Boolean =
        epgProvider?.getCurrentAd()?.let { it.isNotEmpty() } ?: true

    internal fun isLinearAdvertisementAllowed(): Boolean = restrictions?.isLinearAdvertisementAllowed ?: true

    internal fun isTvisAllowed(): Boolean = restrictions?.isTvisAllowed ?: true

    /**
     * Wall-clock time of the frame being played, epoch ms.
     */
    internal fun getPlaybackTimestamp(): Long = mVideoPlayer.getCurrentTime().time

    internal fun setLastAdSlotFinished(playbackTimestamp: Long) {
        lastAdSlotFinished = playbackTimestamp
    }

    internal fun setStartMidRollSlotTime(startMidRollSlotTime: Long) {
        midRollSlotTime = startMidRollSlotTime
    }

    internal fun clearMidRollSlotTime() {
        midRollSlotTime = null
    }

    /**
     * Where the ad views go.
     */
    internal fun initAdSettingsProperty(container: ViewGroup): () -> ViewGroup = { container }

    /**
     * Asks the viewer before an ad's link is followed; the ad SDK passes the action that follows
     * it.
     */
    internal fun initAdConfirmation(): (() -> Unit) -> Unit = { goTo ->
        AlertDialog.Builder(videoContainer.context)
            .setMessage(GO_TO_CONFIRMATION)
            .setPositiveButton(android.R.string.ok) { _, _ -> goTo() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    //endregion

    //region Statistics

    internal suspend fun measureAdLoadingTime(block: suspend () -> Unit) {
        val start = SystemClock.elapsedRealtime()
        try {
            block()
        } finally {
            valvoroStatisticTracker?.adLoadingTime(SystemClock.elapsedRealtime() - start)
        }
    }

    internal fun trackCreativeRequest(adTrackingData: AdTrackingData) {
        valvoroStatisticTracker?.creativeRequest(adTrackingData)
    }

    internal fun trackCreativeStart(adTrackingData: AdTrackingData) {
        valvoroStatisticTracker?.creativeStart(adTrackingData)
    }

    internal fun trackCreativeEnd(adTrackingData: AdTrackingData) {
        valvoroStatisticTracker?.creativeEnd(adTrackingData)
    }

    internal fun trackCreativeSkip(adTrackingData: AdTrackingData) {
        valvoroStatisticTracker?.creativeSkip(adTrackingData)
    }

    internal fun trackCreativeError(adTrackingData: AdTrackingData, error: Throwable) {
        Loggi.w("Creative error ${adTrackingData.adType}: ${error.message}")
        valvoroStatisticTracker?.creativeError(adTrackingData, error)
    }

    internal fun trackAdvertClick(adTrackingData: AdTrackingData) {
        valvoroStatisticTracker?.advertClick(adTrackingData)
    }

    internal fun trackAdSlotComplete(adTrackingData: AdTrackingData) {
        valvoroStatisticTracker?.adSlotComplete(adTrackingData)
    }

    /**
     * The first start of anything (stream or ad) is tracked once per player; the start of the
     * stream each time it takes over from an ad.
     */
    internal fun trackFirstPlayOrAdIfNeed() {
        if (!firstPlayTracked) {
            firstPlayTracked = true
            valvoroStatisticTracker?.firstPlay(isFirstStart)
        }
        if (mVideoPlayer.contentType == ContentType.MAIN && !mainContentPlaying) {
            mainContentPlaying = true
            valvoroStatisticTracker?.mainContentStart()
        }
    }

    internal fun ifNeedTrackMainContentEnd() {
        if (mainContentPlaying) {
            mainContentPlaying = false
            valvoroStatisticTracker?.mainContentEnd()
        }
    }

    internal fun startHeartbeats() {
        if (released) return
        if (heartbeatJob?.isActive != true) {
            heartbeatJob = launch {
                while (isActive) {
                    delay(HEARTBEAT_INTERVAL_MS)
                    if (state == State.STARTED) valvoroStatisticTracker?.heartbeat(getPlaybackTimestamp())
                }
            }
        }
        startHeartbeatTns()
    }

    internal fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    internal fun startHeartbeatTns() {
        if (released || tnsHeartbeatJob?.isActive == true) return
        tnsHeartbeatJob = launch {
            while (isActive) {
                delay(HEARTBEAT_INTERVAL_MS)
                valvoroStatisticTracker?.tnsHeartbeat(playerDataSource.mediaScopeCustomMetadata)
            }
        }
    }

    internal fun stopHeartbeatTns() {
        tnsHeartbeatJob?.cancel()
        tnsHeartbeatJob = null
    }

    //endregion

    //region Restrictions and ad schedule

    private fun startRestrictionsPolling() {
        val repository = playerDataSource.restrictionsRepository ?: return
        val period = playerDataSource.restrictionsApiInfo.refreshPeriod
        launch {
            while (isActive) {
                repository.getRestrictions()?.let { applyRestrictions(it) }
                delay(period)
            }
        }
    }

    private fun applyRestrictions(newRestrictions: RestrictionsRepository.Restrictions) {
        val wasAllowed = restrictions?.isBroadcastAllowed ?: true
        val tvisWasAllowed = restrictions?.isTvisAllowed ?: true
        restrictions = newRestrictions

        if (wasAllowed && !newRestrictions.isBroadcastAllowed) {
            Loggi.i("Broadcast restricted")
            stopAdIfNeed()
            ifNeedTrackMainContentEnd()
            showRestrictionReplacement()
        } else if (!wasAllowed && newRestrictions.isBroadcastAllowed) {
            Loggi.i("Broadcast restriction lifted")
            mVideoPlayer.setState(State.PREPARING, ContentType.MAIN)
            showMainVideo(playWhenReady = true, removeLastImage = true)
            mVideoPlayer.setState(State.STARTED, ContentType.MAIN)
            trackFirstPlayOrAdIfNeed()
        }

        if (tvisWasAllowed && !newRestrictions.isTvisAllowed) {
            stopTvisService()
        } else if (!tvisWasAllowed && newRestrictions.isTvisAllowed) {
            startTvisServiceIfNeed()
        }
    }

    /**
     * Midroll slots come from the broadcast's ad injection schedule, read again every
     * restrictionPollingInterval; each slot is tried once.
     */
    private fun startAdInjectionsPolling() {
        val repository = playerDataSource.advertInjectionsRepository
        if (!playerDataSource.adFoxAdEnabled || !repository.hasSchedule) return
        val period = playerDataSource.restrictionPollingInterval.coerceAtLeast(MIN_SCHEDULE_PERIOD_MS)
        launch {
            while (isActive) {
                repository.getInjections()?.let { injections = it }
                delay(period)
            }
        }
        launch {
            while (isActive) {
                delay(MIDROLL_CHECK_INTERVAL_MS)
                checkMidRollSlot()
            }
        }
    }

    private fun checkMidRollSlot() {
        if (released || midRollSlotTime != null) return
        if (state != State.STARTED || getPlayerContentType() != ContentType.MAIN) return
        if (System.currentTimeMillis() - streamStartTime < playerDataSource.midrollOnStartTimeoutMs) return

        val now = getPlaybackTimestamp()
        val slot = injections.firstOrNull { injection ->
            // A slot whose whole span passed while earlier ads played is over already.
            now >= injection.startTime && now < injection.endTime &&
                    injection.endTime > lastAdSlotFinished &&
                    injection.startTime !in handledInjections
        } ?: return
        handledInjections.add(slot.startTime)
        val freeTimeSec = (slot.endTime - now) / 1000L
        Loggi.i("Midroll slot at ${slot.startTime}, ${freeTimeSec}s left")
        tryShowMidRollSlot(freeTimeSec, slot.startTime)
    }

    //endregion

    private companion object {
        const val HEARTBEAT_INTERVAL_MS = 30_000L
        const val MIN_SCHEDULE_PERIOD_MS = 10_000L
        const val MIDROLL_CHECK_INTERVAL_MS = 1_000L
        const val GO_TO_CONFIRMATION = "Перейти на сайт рекламодателя?"
    }
}
