/*
 * Plays linear advertising (pre-roll, mid-roll and pause-roll) around the main stream and manages
 * the non-linear Tvis overlay for the base ValvoroTVPlayer. Each prepare method turns AdObject
 * entries into AdViewer instances in one of three queues, all built with a ComplexSettings that
 * wires that slot's processing and overlay listeners. Each tryShow method then drains its queue
 * one viewer at a time in a Main-dispatcher coroutine, suspending while each ad loads and plays,
 * and finally calls the slot's finish method to hide the ad container and restore the main player.
 * currentAd is the shared state connecting these parts: it is set before each ad plays, read by
 * the overlay click handlers and by stopAdIfNeed, and cleared asynchronously on Main. Before each
 * ad, isAdNotAllowed is checked, and an ad that fails the check is dropped.
 */
package ru.welsavia.channelone.tv1player.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour
import ru.welsavia.channelone.tv1player.api.mappers.toAdObject
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.p2p.TeleportBufferingListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.ContentType
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnVideoResolutionChangedListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.State
import ru.welsavia.channelone.tv1player.player.model.AdPlayerSettings
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.tracker.internal.AdTrackingData
import ru.welsavia.channelone.tv1player.tracker.internal.model.MustacheUtils
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.TimeUtils
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.ctc_android_adsdk.adSettings.AdData
import ru.valvoro.ctc_android_adsdk.adSettings.ComplexSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastProcessingListener
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlayTrackingListener
import ru.valvoro.interfaces.AdView
import ru.valvoro.tvis.TvisSDK
import ru.valvoro.tvis.interfaces.TvisEventsListener
import ru.valvoro.tvis.views.TvisContainerView

/**
 * Adds the three linear ad slots and the Tvis service on top of ValvoroTVPlayer; most constructor
 * arguments go straight to the base class, and only the ad container views, render flags and
 * adPlayerSettings are kept here.
 */
class ModernValvoroTVPlayer(
    context: Context,
    videoPanel: VideoPanel,
    userAgent: String,
    private val adContainerViewGroup: ViewGroup,
    private val tvisContainer: TvisContainerView,
    private val isTvPlayer: Boolean,
    videoContainer: StyledPlayerView,
    completionCallbacksListener: CompletionCallbacks,
    bufferingPlayerListener: BufferingPlayerListener,
    teleportBufferingListener: TeleportBufferingListener,
    adEventsListener: AdEventsListener,
    isInPictureInPicture: Boolean,
    isFirstStart: Boolean,
    internal val adPlayerSettings: AdPlayerSettings,
    private val isSoftwareAdRender: Boolean,
) : ValvoroTVPlayer(
    context,
    videoPanel,
    userAgent,
    videoContainer,
    completionCallbacksListener,
    bufferingPlayerListener,
    teleportBufferingListener,
    adEventsListener,
    isFirstStart,
    isInPictureInPicture
) {
    /**
     * Stays null until setVastViewOverlayProducer is called; its value is read only when
     * initAdSettings builds a ComplexSettings, so viewers prepared before the setter runs keep the
     * earlier value.
     */
    private var vastViewOverlayProducer: (() -> VastViewOverlay)? = null

    /**
     * Queues filled by the prepare methods and drained with poll by the tryShow methods, so each
     * viewer is shown at most once; they are internal so queue-aware code such as preloadNextAd
     * can receive them.
     */
    internal val preRollAdViewers: Queue<AdViewer> = LinkedList()
    internal val midRollAdViewers: Queue<AdViewer> = LinkedList()
    internal val pauseRollAdViewers: Queue<AdViewer> = LinkedList()

    /**
     * Viewer and slot type of the ad being shown; stopAdIfNeed and the overlay click handlers read
     * it, and clearCurrentAd resets it on the Main dispatcher.
     */
    private var currentAd: CurrentAd? = null

    /**
     * Pairs a viewer with its slot type, so a stop request can be sent to the matching finish
     * method.
     */
    data class CurrentAd(val viewer: AdViewer, val type: AdType)

    /**
     * Has to be called before the prepare methods if the overlay should apply to the viewers they
     * build.
     */
    fun setVastViewOverlayProducer(vastViewOverlayProducer: () -> VastViewOverlay) {
        this.vastViewOverlayProducer = vastViewOverlayProducer
    }

    /**
     * SDK callbacks for pre-roll viewers: starting an ad switches the player into advert mode and
     * tracks the start, ending tracks the end, and an unwrap error tracks a creative error; each
     * of these outcomes is reported to completionCallbacksListener.
     */
    private val preRollVastProcessingListener = object : VastProcessingListener {

        override fun endPlayingAd(ad: AdData) {
            Loggi.d("PREROLL $ad playing is finished")
            trackCreativeEnd(mapAdToAdData(ad, AdType.PREROLL))
            completionCallbacksListener.onPreRollCompleted()
        }

        override fun endProcessingAd(ad: AdData) {
            Loggi.d("PREROLL $ad processing is finished")
        }

        override fun gotErrorWhileUnwrap(ad: AdData, error: Throwable) {
            Loggi.w("PREROLL $ad has wrapping error")
            trackCreativeError(mapAdToAdData(ad, AdType.PREROLL), error)
            completionCallbacksListener.onPreRollError()
        }

        override fun gotNoBannerWhileUnwrap(ad: AdData) {
            Loggi.w("PREROLL wrapper $ad has nobanner")
        }

        override fun gotWrapperAd(ad: AdData) {
            Loggi.d("PREROLL $ad has wrapper")
        }

        override fun startPlayingAd(ad: AdData) {
            Loggi.w("PREROLL $ad is start playing")
            changeStatePlayerForStartAd()
            trackCreativeStart(mapAdToAdData(ad, AdType.PREROLL))
            // Ensures the first play or ad event is tracked even when a pre-roll, not the main
            // video, is the first thing played.
            trackFirstPlayOrAdIfNeed()
            // TNS heartbeats keep running during the pre-roll only if the data source enables them
            // for ads.
            if (playerDataSource.isEnableTnsHeartbeatDuringAds()) {
                startHeartbeatTns()
            }
            completionCallbacksListener.onPreRollStarted(ad.vastSessionId)
        }
    }

    /**
     * Mid-roll callbacks live in a separate class that receives this player and uses its internal
     * helpers such as mapAdToAdData and changeStatePlayerForStartAd.
     */
    private val midRollVastProcessingListener = MidRollVastProcessingListener(
        completionCallbacksListener = completionCallbacksListener,
        player = this
    )

    /**
     * Pause-roll version of the processing callbacks; unlike the pre-roll one, the start callback
     * reports ad.id instead of the VAST session id.
     */
    private val pauseRollVastProcessingListener = object : VastProcessingListener {

        override fun endPlayingAd(ad: AdData) {
            Loggi.d("PAUSEROLL $ad playing is finished")
            trackCreativeEnd(mapAdToAdData(ad, AdType.PAUSEROLL))
            completionCallbacksListener.onPauseRollCompleted()
        }

        override fun endProcessingAd(ad: AdData) {
            Loggi.d("PAUSEROLL $ad processing is finished")
        }

        override fun gotErrorWhileUnwrap(ad: AdData, error: Throwable) {
            Loggi.w("PAUSEROLL $ad has wrapping error")
            trackCreativeError(mapAdToAdData(ad, AdType.PAUSEROLL), error)
            completionCallbacksListener.onPauseRollError()
        }

        override fun gotNoBannerWhileUnwrap(ad: AdData) {
            Loggi.w("PAUSEROLL $ad wrapper has nobanner")
        }

        override fun gotWrapperAd(ad: AdData) {
            Loggi.d("PAUSEROLL $ad has wrapper")
        }

        override fun startPlayingAd(ad: AdData) {
            Loggi.w("PAUSEROLL ad $ad is start playing")
            changeStatePlayerForStartAd()
            trackCreativeStart(mapAdToAdData(ad, AdType.PAUSEROLL))
            completionCallbacksListener.onPauseRollStarted(ad.id)
            // This is the reverse of the pre-roll logic: here heartbeats are stopped when ads must
            // not send them, rather than started when they may.
            if (!playerDataSource.isEnableTnsHeartbeatDuringAds()) {
                stopHeartbeatTns()
            }
        }
    }

    /**
     * Handles user actions on the pre-roll overlay; each click handler reads currentAd before
     * launching IO work, so the coroutine keeps that viewer even if currentAd changes afterwards.
     */
    private val preRollVastViewProcessingListener = object : VastViewOverlayTrackingListener {

        override fun onExpanded() {}

        override fun goTo() {
            Loggi.d("Click on PREROLL advert")
            val viewer = currentAd?.viewer
            launch(Dispatchers.IO) {
                preRollGoTo(viewer)
            }
            // The paused callback fires at once on the calling thread and does not wait for the IO
            // click handling that was launched.
            completionCallbacksListener.onPreRollPaused()
        }

        override fun onBuffering(isBuffered: Boolean) {
            adEventsListener.onBuffering(isBuffered)
        }

        override fun onClose() {
            Loggi.d("Click on close PREROLL advert")
            val viewer = currentAd?.viewer
            launch(Dispatchers.IO) {
                preRollOnClose(viewer)
            }
        }

        override fun onPlay() {
            Loggi.d("Click on play PREROLL advert")
        }

        override fun onSkip() {
            Loggi.d("Click on skip PREROLL advert")
            val viewer = currentAd?.viewer
            launch(Dispatchers.IO) {
                preRollOnSkip(viewer)
            }
        }

        override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {}

        // Passes the overlay's elapsed ad seconds on as a heartbeat, so ad progress reaches
        // adEventsListener.
        override fun onTimeUpdate(durationSec: Int) {
            adEventsListener.heartbeat(durationSec)
        }
    }

    /**
     * Mid-roll copy of the overlay handlers; it differs only in which slot-specific goTo, close
     * and skip functions it calls and in the paused callback it fires.
     */
    private val midRollVastViewProcessingListener = object : VastViewOverlayTrackingListener {

        override fun onExpanded() {}

        override fun goTo() {
            Loggi.d("Click on MIDROLL advert")
            val viewer = currentAd?.viewer
            launch(Dispatchers.IO) {
                midRollGoTo(viewer)
            }
            completionCallbacksListener.onMidRollPaused()
        }

        override fun onBuffering(isBuffered: Boolean) {
            adEventsListener.onBuffering(isBuffered)
        }

        override fun onClose() {
            Loggi.d("Click on close MIDROLL advert")
            val viewer = currentAd?.viewer
            launch(Dispatchers.IO) {
                midRollOnClose(viewer)
            }
        }

        override fun onPlay() {
            Loggi.d("Click on play MIDROLL advert")
        }

        override fun onSkip() {
            Loggi.d("Click on skip MIDROLL advert")
            val viewer = currentAd?.viewer
            launch(Dispatchers.IO) {
                midRollOnSkip(viewer)
            }
        }

        override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {}

        override fun onTimeUpdate(durationSec: Int) {
            adEventsListener.heartbeat(durationSec)
        }
    }

    /**
     * Pause-roll copy of the overlay handlers, with the pause-roll click functions and
     * onPauseRollPaused.
     */
    private val pauseRollVastViewProcessingListener = object : VastViewOverlayTrackingListener {

        override fun onExpanded() {}

        override fun goTo() {
            Loggi.d("Click on PAUSEROLL advert")
            val viewer = currentAd?.viewer
            launch(Dispatchers.IO) {
                pauseRollGoTo(viewer)
            }
            completionCallbacksListener.onPauseRollPaused()
        }

        override fun onBuffering(isBuffered: Boolean) {
            adEventsListener.onBuffering(isBuffered)
        }

        override fun onClose() {
            Loggi.d("Click on close PAUSEROLL advert")
            val viewer = currentAd?.viewer
            launch(Dispatchers.IO) {
                pauseRollOnClose(viewer)
            }
        }

        override fun onPlay() {
            Loggi.d("Click on play PAUSEROLL advert")
        }

        override fun onSkip() {
            Loggi.d("Click on skip PAUSEROLL advert")
            val viewer = currentAd?.viewer
            launch(Dispatchers.IO) {
                pauseRollOnSkip(viewer)
            }
        }

        override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {}

        override fun onTimeUpdate(durationSec: Int) {
            adEventsListener.heartbeat(durationSec)
        }
    }

    /**
     * Returns false when no Tvis SDK has been started, so a missing service never blocks linear
     * ads.
     */
    private fun nonLinearIsPlayingNow(): Boolean = tvisSDK?.adIsPlayingNow() ?: false

    /**
     * With no current ad, the undefined finisher runs; it restores the stream but records no slot
     * completion.
     */
    override fun stopAdIfNeed() {
        when (currentAd?.type) {
            AdType.PREROLL -> finishPreRollSlot()
            AdType.MIDROLL -> finishMidRollSlot()
            AdType.PAUSEROLL -> finishPauseRollSlot()
            else -> finishUndefinedSlot()
        }
    }

    /**
     * The reference is cleared after cancelling, so the next startTvisServiceIfNeed call builds a
     * fresh SDK instance.
     */
    override fun stopTvisService() {
        tvisSDK?.cancel()
        tvisSDK = null
    }

    /**
     * Rebuilds the pre-roll queue from the given objects and returns true as soon as the list has
     * any entry, whether or not a viewer was queued for that entry; an empty list returns false.
     */
    override fun preparePreRolls(preRollUrls: List<AdObject>): Boolean {
        preRollAdViewers.clear()
        var isAdPrepared = false

        // A single ComplexSettings is shared by every pre-roll viewer in this batch, so all of
        // them report to the same pre-roll listeners.
        val adSettings =
            initAdSettings(AdType.PREROLL, MustacheUtils.randomU32Int, MustacheUtils.PR)

        preRollUrls.forEach { ad ->
            when (ad) {
                is AdObject.Modern -> {
                    // The URL goes through the mustache resolver first and then the bracket
                    // resolver.
                    val vastUrl = prepareUrl(ad.adServerUrl, MustacheUtils.randomU32Int, MustacheUtils.PR)
                    // An empty resolved URL is not queued; it is only recorded as a creative error
                    // carrying that empty URL.
                    if (vastUrl.isNotEmpty()) {
                        preRollAdViewers.add(AdViewer(adSettings, vastUrl))
                    } else {
                        trackCreativeError(
                            adTrackingData = AdTrackingData(AdType.PREROLL, vastURL = vastUrl),
                            error = IllegalArgumentException("Vast url is null or empty")
                        )
                    }
                }
                is AdObject.YandexInstream -> {
                    // Yandex instream entries skip URL resolution; their page id and category are
                    // passed through unchanged, and only their targeting params have mustache
                    // placeholders resolved.
                    preRollAdViewers.add(
                        AdViewer(
                            adSettings = adSettings,
                            unionId = ad.yandexAdsNetworkPageId,
                            categoryId = ad.yandexAdsNetworkCategory,
                            targeting = adMustacheResolver.prepareParamsList(
                                ad.yandexAdsNetworkParams,
                                MustacheUtils.randomU32Int,
                                MustacheUtils.PR
                            )
                        )
                    )
                }
            }
            isAdPrepared = true
        }
        return isAdPrepared
    }

    /**
     * Same queue-building logic as the pre-roll version, but for the pause-roll queue and with no
     * return value; clearing first drops viewers left over from an earlier pause.
     */
    override fun preparePauseRolls(pauseRollUrls: List<AdObject>) {
        pauseRollAdViewers.clear()
        val adSettings =
            initAdSettings(AdType.PAUSEROLL, MustacheUtils.randomU32Int, MustacheUtils.PR)
        pauseRollUrls.forEach { ad ->
            when (ad) {
                is AdObject.Modern -> {
                    val vastUrl = prepareUrl(ad.adServerUrl, MustacheUtils.randomU32Int, MustacheUtils.PR)
                    if (vastUrl.isNotEmpty()) {
                        pauseRollAdViewers.add(AdViewer(adSettings, vastUrl))
                    } else {
                        trackCreativeError(
                            adTrackingData = AdTrackingData(AdType.PAUSEROLL, vastURL = vastUrl),
                            error = IllegalArgumentException("Vast url is null or empty")
                        )
                    }
                }
                is AdObject.YandexInstream -> {
                    pauseRollAdViewers.add(
                        AdViewer(
                            adSettings = adSettings,
                            unionId = ad.yandexAdsNetworkPageId,
                            categoryId = ad.yandexAdsNetworkCategory,
                            targeting = adMustacheResolver.prepareParamsList(
                                ad.yandexAdsNetworkParams,
                                MustacheUtils.randomU32Int,
                                MustacheUtils.PR
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Mid-roll version of the queue builder; it is called from tryShowMidRollSlot each time a
     * mid-roll slot is requested.
     */
    override fun prepareMidRolls(midRollUrls: List<AdObject>) {
        midRollAdViewers.clear()
        val adSettings =
            initAdSettings(AdType.MIDROLL, MustacheUtils.randomU32Int, MustacheUtils.PR)
        midRollUrls.forEach { ad ->
            when (ad) {
                is AdObject.Modern -> {
                    val vastUrl = prepareUrl(ad.adServerUrl, MustacheUtils.randomU32Int, MustacheUtils.PR)
                    if (vastUrl.isNotEmpty()) {
                        midRollAdViewers.add(AdViewer(adSettings, vastUrl))
                    } else {
                        trackCreativeError(
                            adTrackingData = AdTrackingData(AdType.MIDROLL, vastURL = vastUrl),
                            error = IllegalArgumentException("Vast url is null or empty")
                        )
                    }
                }
                is AdObject.YandexInstream -> {
                    midRollAdViewers.add(
                        AdViewer(
                            adSettings = adSettings,
                            unionId = ad.yandexAdsNetworkPageId,
                            categoryId = ad.yandexAdsNetworkCategory,
                            targeting = adMustacheResolver.prepareParamsList(
                                ad.yandexAdsNetworkParams,
                                MustacheUtils.randomU32Int,
                                MustacheUtils.PR
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * An empty queue finishes the slot at once; otherwise a Main coroutine plays the viewers in
     * order, because showPreRollIfNeed suspends until each one is done, and finishes the slot only
     * after the queue is empty.
     */
    override fun tryShowPreRollSlot() {
        super.tryShowPreRollSlot()
        if (preRollAdViewers.isEmpty()) {
            finishPreRollSlot()
        } else {
            launch(Dispatchers.Main) {
                while (preRollAdViewers.isNotEmpty()) {
                    preRollAdViewers.poll()?.let { ad ->
                        if (!isAdNotAllowed()) {
                            // currentAd is set before the listener is attached and the ad shown,
                            // so overlay clicks during this ad find the right viewer.
                            currentAd = CurrentAd(ad, AdType.PREROLL)
                            val preRollAdViewListener = preRollAdViewListener(ad)
                            ad.setAdViewListener(preRollAdViewListener)
                            showPreRollIfNeed(ad)
                        }
                    }
                }
                finishPreRollSlot()
            }
        }
    }

    /**
     * Loads the ad while timing the load, tracks the request with the resolved VAST and creative
     * data, then suspends in playAd; after that it waits, checking every FOREGROUND_CHECK_TIMEOUT
     * milliseconds, until the player is visible, so the next ad never begins in the background.
     */
    private suspend fun showPreRollIfNeed(currentAd: AdViewer) {
        try {
            measureAdLoadingTime(preRollLoadingBlock(currentAd))
            val vastUrl = currentAd.getVastURL()
            val creativeUrl = currentAd.getCreativeURL()
            val mimetype = currentAd.getCreativeMimetype()
            trackCreativeRequest(AdTrackingData(AdType.PREROLL, vastUrl, creativeUrl, mimetype))
            currentAd.playAd()
            // Reached only when playAd returns normally, so a failed ad does not move the
            // last-slot timestamp.
            setLastAdSlotFinished(getPlaybackTimestamp())
        } catch (e: CancellationException) {
            Loggi.i("AD_PREROLL_CANCELED")
            return
        } catch (e: Exception) {
            val vastUrl = currentAd.getVastURL()
            val creativeUrl = currentAd.getCreativeURL()
            val mimetype = currentAd.getCreativeMimetype()
            trackCreativeError(AdTrackingData(AdType.PREROLL, vastUrl, creativeUrl, mimetype), e)
        }
        while (isPlayerHidden()) {
            delay(FOREGROUND_CHECK_TIMEOUT)
        }
    }

    /**
     * Main playback resumes only if the data source allows autoplay; if it does not, the stream is
     * left paused.
     */
    private fun finishPreRollSlot() {
        clearCurrentAd()
        trackAdSlotComplete(AdTrackingData(AdType.PREROLL))
        showMainVideo(
            playWhenReady = playerDataSource.isAutoPlaybackMainVideo(),
            removeLastImage = false
        )
        changeStatePlayerForStartStream(playerDataSource.isAutoPlaybackMainVideo())
    }

    /**
     * Does nothing unless the main player is STARTED; the time budget passed in is reduced after
     * each ad, and viewers polled once it is negative are dropped.
     */
    override fun tryShowMidRollSlot(freeTimeForAdSec: Long, startMidRollSlotTime: Long) {
        var availableTimeSec = freeTimeForAdSec
        if (state != State.STARTED) {
            Loggi.d("Player status is not STARTED. Skip midroll ad block.")
            return
        }

        // EPG ad_position entries with position "midroll" replace the queue; the configured
        // midRollUrls are used only when the provider or its current-ad list is null, because
        // forEach yields Unit and never triggers the elvis branch.
        epgProvider?.getCurrentAd()
            ?.filterNotNull()?.filter { it.type == "ad_position" }
            ?.forEach { adPositionEntry ->
                val adObjects = adPositionEntry.ads.mapNotNull { it?.toAdObject() }
                if (adPositionEntry.position == "midroll") {
                    prepareMidRolls(adObjects)
                }
            } ?: run {
            prepareMidRolls(playerDataSource.midRollUrls)
        }
        if (midRollAdViewers.isEmpty()) {
            finishMidRollSlot()
        } else {
            launch(Dispatchers.Main) {
                while (midRollAdViewers.isNotEmpty()) {
                    midRollAdViewers.poll()?.let { ad ->
                        if (!isAdNotAllowed() && availableTimeSec >= 0L) {
                            currentAd = CurrentAd(ad, AdType.MIDROLL)
                            val midRollAdViewListener = midRollAdViewListener(ad)
                            ad.setAdViewListener(midRollAdViewListener)
                            // The measured block covers loading, any skipped playback and the
                            // visibility wait, so that time also counts against the budget.
                            val time = TimeUtils.measureTimeInSec {
                                tryShowMidRollSlotBlock(ad, availableTimeSec, startMidRollSlotTime)
                            }
                            availableTimeSec -= time
                        }
                    }
                }
                finishMidRollSlot()
            }
        }
    }

    /**
     * Plays the mid-roll only if its reported duration fits the remaining free time; for example
     * 45 against 30 free is skipped, and under END_SLOT behaviour every queue is cleared, so the
     * calling loop exits and the slot ends.
     */
    internal suspend fun showMidRollIfNeed(
        currentAd: AdViewer,
        freeTimeForAdMs: Long,
        startMidRollSlotTime: Long
    ) {
        // Records the slot start time before any loading, so it is set even if the load fails.
        setStartMidRollSlotTime(startMidRollSlotTime)
        try {
            measureAdLoadingTime(midRollLoadingBlock(currentAd))
            val vastUrl = currentAd.getVastURL()
            val creativeUrl = currentAd.getCreativeURL()
            val mimetype = currentAd.getCreativeMimetype()
            trackCreativeRequest(AdTrackingData(AdType.MIDROLL, vastUrl, creativeUrl, mimetype))

            // getAdDuration is compared to freeTimeForAdMs without conversion, so the two values
            // have to be in the same unit.
            val adDuration = currentAd.getAdDuration()

            if (adDuration <= freeTimeForAdMs) {
                // Main-content end tracking is done only right before a mid-roll actually plays,
                // not for skipped ones.
                ifNeedTrackMainContentEnd()
                currentAd.playAd()
                setLastAdSlotFinished(playbackTimestamp = getPlaybackTimestamp())
            } else if (adPlayerSettings.midrollSlotDurationBehaviour == MidrollSlotDurationBehaviour.END_SLOT) {
                // With any other behaviour, an ad that is too long is just skipped and the loop
                // moves to the next viewer.
                releaseAdManagers()
            }
        } catch (e: CancellationException) {
            Loggi.i("AD_MIDROLL_CANCELED")
            return
        } catch (e: Exception) {
            val vastUrl = currentAd.getVastURL()
            val creativeUrl = currentAd.getCreativeURL()
            val mimetype = currentAd.getCreativeMimetype()
            trackCreativeError(AdTrackingData(AdType.MIDROLL, vastUrl, creativeUrl, mimetype), e)
        }

        while (isPlayerHidden()) {
            delay(FOREGROUND_CHECK_TIMEOUT)
        }
    }

    /**
     * Always resumes the main stream with autoplay, since a mid-roll interrupts a stream that was
     * already STARTED.
     */
    private fun finishMidRollSlot() {
        clearCurrentAd()
        trackAdSlotComplete(AdTrackingData(AdType.MIDROLL))
        clearMidRollSlotTime()

        startHeartbeats()
        changeStatePlayerForStartStream(true)
    }

    /**
     * Builds the pause-roll queue from EPG or configuration with the same fallback logic as
     * mid-rolls, but without the STARTED check or a time budget.
     */
    override fun tryShowPauseRollSlot() {
        epgProvider?.getCurrentAd()
            ?.filterNotNull()
            ?.filter { it.type == "ad_position" }
            ?.forEach { adPositionEntry ->
                val adObjects = adPositionEntry.ads.mapNotNull { it?.toAdObject() }
                if (adPositionEntry.position == "pauseroll") {
                    preparePauseRolls(adObjects)
                }
            } ?: run {
            preparePauseRolls(playerDataSource.pauseRollUrls)
        }

        if (pauseRollAdViewers.isEmpty()) {
            finishPauseRollSlot()
        } else {
            launch(Dispatchers.Main) {
                while (pauseRollAdViewers.isNotEmpty()) {
                    pauseRollAdViewers.poll()?.let { ad ->
                        if (!isAdNotAllowed()) {
                            currentAd = CurrentAd(ad, AdType.PAUSEROLL)
                            val pauseRollAdViewListener = pauseRollAdViewListener(ad)
                            ad.setAdViewListener(pauseRollAdViewListener)
                            showPauseRollIfNeed(ad)
                        }
                    }
                }
                finishPauseRollSlot()
            }
        }
    }

    /**
     * Same flow as the pre-roll helper, except that it does not update the last-ad-slot timestamp.
     */
    private suspend fun showPauseRollIfNeed(currentAd: AdViewer) {
        try {
            measureAdLoadingTime(pauseRollLoadingBlock(currentAd))
            val vastUrl = currentAd.getVastURL()
            val creativeUrl = currentAd.getCreativeURL()
            val mimetype = currentAd.getCreativeMimetype()
            trackCreativeRequest(AdTrackingData(AdType.PAUSEROLL, vastUrl, creativeUrl, mimetype))
            currentAd.playAd()
        } catch (e: CancellationException) {
            Loggi.i("AD_PAUSEROLL_CANCELED")
            return
        } catch (e: Exception) {
            val vastUrl = currentAd.getVastURL()
            val creativeUrl = currentAd.getCreativeURL()
            val mimetype = currentAd.getCreativeMimetype()
            trackCreativeError(AdTrackingData(AdType.PAUSEROLL, vastUrl, creativeUrl, mimetype), e)
        }
        while (isPlayerHidden()) {
            delay(FOREGROUND_CHECK_TIMEOUT)
        }
    }

    /**
     * Marks the pause slot complete and restarts playback with autoplay, whatever the data
     * source's autoplay setting is.
     */
    private fun finishPauseRollSlot() {
        clearCurrentAd()
        trackAdSlotComplete(AdTrackingData(AdType.PAUSEROLL))
        startHeartbeats()
        changeStatePlayerForStartStream(true)
    }

    /**
     * Emptying the queues ends any running drain loop at its next isNotEmpty check; the current
     * viewer is cancelled asynchronously by clearCurrentAd.
     */
    override fun releaseAdManagers() {
        preRollAdViewers.clear()
        midRollAdViewers.clear()
        pauseRollAdViewers.clear()
        clearCurrentAd()
    }

    /**
     * Used when stopAdIfNeed finds no current ad: it restores the stream but sends no
     * slot-complete tracking.
     */
    private fun finishUndefinedSlot() {
        clearCurrentAd()
        startHeartbeats()
        changeStatePlayerForStartStream(true)
    }

    /**
     * Chooses the overlay and processing listeners that match the slot type, so callbacks from a
     * viewer are logged and tracked under the correct slot.
     */
    private fun initAdSettings(adType: AdType, randomUInt: String, prUInt: String): ComplexSettings {
        val vastViewOverlayTrackingListener = when (adType) {
            AdType.PREROLL -> preRollVastViewProcessingListener
            AdType.MIDROLL -> midRollVastViewProcessingListener
            AdType.PAUSEROLL -> pauseRollVastViewProcessingListener
        }
        val vastProcessingListener = when (adType) {
            AdType.PREROLL -> preRollVastProcessingListener
            AdType.MIDROLL -> midRollVastProcessingListener
            AdType.PAUSEROLL -> pauseRollVastProcessingListener
        }
        // Only mid-rolls read the skippable setting; pre-rolls and pause-rolls are always built as
        // skippable.
        val midrollSkippable = if (adType == AdType.MIDROLL) adPlayerSettings.isMidrollSkippable else true
        // The click confirmation is attached only when the go-to warning is enabled; otherwise
        // null is passed.
        val initAdConfirmation = if (playerDataSource.isAdGoToWarningEnabled) initAdConfirmation() else null

        // The ad window and the context both come from adContainerViewGroup, which
        // changeStatePlayerForStartAd makes visible when an ad starts.
        val initAdSettingsProperty = initAdSettingsProperty(adContainerViewGroup)
        return ComplexSettings(
            adWindowProducer = initAdSettingsProperty,
            contextProducer = { adContainerViewGroup.context },
            isTvPlayer = isTvPlayer,
            vastProcessingListener = vastProcessingListener,
            useMultiVast = adPlayerSettings.isUseMultiVast,
            vastViewOverlayTrackingListener = vastViewOverlayTrackingListener,
            skippable = midrollSkippable,
            initAdConfirmation = initAdConfirmation,
            vastViewOverlayProducer = vastViewOverlayProducer,
            onURLClick = adPlayerSettings.onURLClick,
            getLowPriorityCustomParams =
            adMustacheResolver.getParamsFormAdEngine(randomUInt, prUInt),
            getMidPriorityCustomParams = adBracketResolver.getParamsFormAdEngine(),
            mUserAgent = mUserAgent,
            isSoftwareAdRender = isSoftwareAdRender
        )
    }

    /**
     * Runs on the Main dispatcher after the current Main work, so currentAd may still be set right
     * after this call returns; the viewer is cancelled before the reference is cleared.
     */
    override fun clearCurrentAd() {
        launch(Dispatchers.Main) {
            currentAd?.viewer?.cancel()
            currentAd = null
        }
    }

    /**
     * If the player was already released, all queues are cleared so nothing else plays; otherwise
     * the ad container is shown and the stream player is paused in advert mode.
     */
    internal fun changeStatePlayerForStartAd() {
        if (isPlayerReleased()) {
            releaseAdManagers()
            return
        }
        adContainerViewGroup.setVisibility(View.VISIBLE)
        disableStreamPlayer(needToShowProgressBar)
        mVideoPlayer.setState(State.PAUSED, ContentType.ADVERT)
    }

    /**
     * Does nothing after release; otherwise it hides the ad container and moves the player through
     * PREPARING to either STARTED with heartbeats or PAUSED, and only then re-enables the stream
     * player.
     */
    private fun changeStatePlayerForStartStream(isAutoPlaybackMainVideo: Boolean) {
        if (isPlayerReleased()) {
            return
        }
        adContainerViewGroup.setVisibility(View.GONE)
        mVideoPlayer.setState(State.PREPARING, ContentType.MAIN)

        if (isAutoPlaybackMainVideo) {
            mVideoPlayer.setState(State.STARTED, ContentType.MAIN)
            startHeartbeats()
            trackFirstPlayOrAdIfNeed()
        } else {
            mVideoPlayer.setState(State.PAUSED, ContentType.MAIN)
        }

        enableStreamPlayer()
    }

    /**
     * Runs the preload on the IO dispatcher so fetching the next ad does not block the one now
     * playing.
     */
    internal fun preloadNextAd(ad: AdViewer, view: AdView, adQueue: Queue<AdViewer>, adType: AdType) {
        launch(Dispatchers.IO) {
            preloadNextAdTask(ad, view, adQueue, adType)
        }
    }

    /**
     * Wraps the caller's listener so the Tvis container's resolution is refreshed before the
     * caller is told about the new size.
     */
    override fun onVideoResolutionChangedListener(listener: OnVideoResolutionChangedListener) {
        mVideoPlayer.onVideoResolutionChangedListener(object : OnVideoResolutionChangedListener {
            override fun onVideoResolutionChanged(width: Int, height: Int) {
                updateNonLinearRatioBlock()
                listener.onVideoResolutionChanged(width, height)
            }
        })
    }

    override fun setVolume(volume: Float) {
        mVideoPlayer.setVolume(volume)
    }

    override fun getVolume(): Float = mVideoPlayer.getVolume()

    override fun getPlayerContentType() = mVideoPlayer.contentType

    /**
     * Passes the main player's current width and height to the Tvis container.
     */
    fun updateNonLinearRatioBlock() {
        val (width, height) = mVideoPlayer.getResolution()
        tvisContainer.setVideoResolution(width, height, 3)
    }

    /**
     * A Tvis URL from EPG takes precedence over the configured server URL.
     */
    private fun getTvisUrl(): String {
        epgProvider?.getCurrentTvisUrl()?.let { return it }
        return playerDataSource.tvisServerUrl
    }

    /**
     * Starts Tvis only when the module is enabled, allowed and has a non-blank URL; any running
     * SDK is cancelled first so a single instance stays active.
     */
    override fun startTvisServiceIfNeed() {
        val tvisUrl = getTvisUrl()
        if (playerDataSource.useTvisModule && isTvisAllowed() && tvisUrl.isNotBlank()) {
            tvisSDK?.cancel()

            tvisSDK = TvisSDK.Builder()
                .setContainer(tvisContainer)
                .setUrl(tvisUrl)
                .setEventsListener(object : TvisEventsListener {
                    // Each interactive event is forwarded to the statistic tracker and silently
                    // ignored if there is no tracker.
                    override fun interactiveRequest() {
                        valvoroStatisticTracker?.tvisRequest()
                    }

                    override fun interactiveStart() {
                        valvoroStatisticTracker?.tvisStart()
                    }

                    override fun interactiveEnd() {
                        valvoroStatisticTracker?.tvisEnd()
                    }

                    override fun interactiveExpanded() {
                        valvoroStatisticTracker?.tvisExpanded()
                    }

                    override fun interactiveError(error: Throwable) {
                        valvoroStatisticTracker?.tvisError(error)
                    }
                })
                .setOnUrlClickListener(adPlayerSettings.onURLClick)
                .setDisplayAtMaxGapSec(playerDataSource.tvisDisplayAtMaxGapSec)
                .setUserAgent(mUserAgent)
                .build()

            // The SDK is started with the current wall-clock time in milliseconds.
            tvisSDK?.start(System.currentTimeMillis())
        }
    }

    /**
     * Mustache placeholders are resolved first, and the result is then passed through the bracket
     * resolver.
     */
    private fun prepareUrl(
        url: String,
        randomUInt: String,
        prUInt: String
    ): String {
        return adMustacheResolver
            .prepareUrl(url, randomUInt, prUInt)
            .let(adBracketResolver::prepareUrl)
    }

    /**
     * Builds tracking data from the SDK's AdData, using its content URL and content type as the
     * creative URL and mimetype.
     */
    internal fun mapAdToAdData(ad: AdData, adType: AdType): AdTrackingData =
        AdTrackingData(
            adType = adType,
            vastURL = ad.vastUrl,
            creativeURL = ad.contentUrl,
            creativeMimetype = ad.contentType,
            bannerId = ad.bannerId
        )

    /**
     * Suspending because the viewer getters suspend; a null viewer produces tracking data with
     * only the ad type filled in.
     */
    internal suspend fun mapAdViewerToAdData(ad: AdViewer?, adType: AdType): AdTrackingData =
        AdTrackingData(
            adType = adType,
            vastURL = ad?.getVastURL(),
            creativeURL = ad?.getCreativeURL(),
            creativeMimetype = ad?.getCreativeMimetype(),
            bannerId = ad?.getBannerId()

        )

    /**
     * Any single condition blocks a linear ad, including a Tvis interactive ad that is playing, so
     * linear and non-linear ads never overlap.
     */
    private fun isAdNotAllowed(): Boolean =
        !isAdsAllowedFromEpg()
                || isInPictureInPicture()
                || mVideoPlayer.contentType == ContentType.RESTRICTION
                || mVideoPlayer.contentType == ContentType.GEO_BLOCKED
                || isPlayerHidden()
                || !isLinearAdvertisementAllowed()
                || nonLinearIsPlayingNow()

    /**
     * Holds the polling interval used by the three show helpers while they wait for the player to
     * become visible again.
     */
    companion object {
        // Polling interval while waiting for the player to become visible again
        private const val FOREGROUND_CHECK_TIMEOUT = 500L
    }
}
