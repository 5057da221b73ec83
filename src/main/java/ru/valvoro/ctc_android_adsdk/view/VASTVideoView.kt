/*
 * Plays a single VAST video ad inside a FrameLayout. prepare() stores the model and settings,
 * builds a PlayerItem around the inflated player_layer child, and attaches the overlay. The
 * overlay's skip, close, goto and play callbacks go through the view into that PlayerItem.
 * PlayerItem reacts to PlayerLayerView state changes and registered time points, and fires
 * tracking URLs on start, quartiles, pause, resume, skip, close, error and completion. Every
 * tracking hit goes through hitUrl. All coroutines share the view's own SupervisorJob scope on
 * Dispatchers.Default, and release() cancels them. Everything that reads playerItem, settings or
 * model does nothing until prepare() has run.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

import ru.valvoro.core.MulticastDelegate
import ru.valvoro.ctc_android_adsdk.PlayerLayerView
import ru.valvoro.ctc_android_adsdk.PlayerLayerViewDelegate
import ru.valvoro.ctc_android_adsdk.PlayerState
import ru.valvoro.ctc_android_adsdk.R
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewGoToContext
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlayListener
import ru.valvoro.ctc_android_adsdk.cache.VideoPreLoadingService
import ru.valvoro.ctc_android_adsdk.network.NetworkManager
import ru.valvoro.extensions.prepareUrl
import ru.valvoro.interfaces.AdView
import ru.valvoro.interfaces.adstate.AdMeta
import ru.valvoro.interfaces.adstate.VastAdMeta
import ru.valvoro.models.Extension
import ru.valvoro.models.TrackingEvent
import ru.valvoro.models.VastVideoModel
import ru.valvoro.models.VideoClick

class VASTVideoView(context: Context,
                           attrs: AttributeSet? = null,
                           defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), VastViewOverlayListener, AdView, CoroutineScope {

    /**
     * Because this is a SupervisorJob, a failing child coroutine does not cancel its siblings.
     * Once release() cancels the job, launch in this scope starts nothing new.
     */
    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Default + job

    var model: VastVideoModel? = null
    var settings: VastSettings? = null
    var vastViewOverlay : VastViewOverlay? = null
    /**
     * Milliseconds derived in prepare() as creativeDuration times 1000, truncated; 15.5 gives
     * 15500.
     */
    private var duration : Int = 0
    override var multicast: MulticastDelegate<AdViewListener> = MulticastDelegate()

    /**
     * Holds the playback session for the current model. It is both the overlay's action target and
     * the player's delegate, so player callbacks and user actions meet here.
     */
    inner class PlayerItem : UserPlayerActions, PlayerLayerViewDelegate {

        val channel: Channel<Boolean> = Channel()

        // Looked up once when the item is built, so the layout must already be inflated. Every use
        // is null-safe, so a missing view turns each player call into a no-op.
        val player: PlayerLayerView? = this@VASTVideoView.findViewById<PlayerLayerView>(R.id.player_layer)
        override var isActive = false
            set(value) {
                field = value
                if (    value) {
                    player?.setListener(this)
                } else {
                    player?.setListener(null)
                    player?.pause()
                }
            }

        private var isPlaying = false

        private var isLoading : Boolean = true
            set(value) {
                field = value
                launch(Dispatchers.Main) {
                    updateIsLoading(this@VASTVideoView, value)
                }
            }


        // Reads the clickable state of the view itself
        private var interactive: Boolean = false
            get() = this@VASTVideoView.isClickable
            set(value) {
                field = value
                this@VASTVideoView.isClickable = value
                // Writing the flag also updates the view's clickability and the overlay, so both
                // stay in step with it.
                this@VASTVideoView.vastViewOverlay?.isInteractive(value)
            }

        internal var canSkip: Boolean = false
            set(value) {
                field = value
                launch(Dispatchers.Main) {
                    updateCanSkip(this@VASTVideoView, value)
                }
            }
        internal var canClose: Boolean = false
            set(value) {
                field = value
                launch(Dispatchers.Main) {
                    updateCanClose(this@VASTVideoView, value)
                }
            }

        private var canGoTo: Boolean = false
        internal var canGoToByLabel: Boolean = false
            set(value) {
                // Label navigation is forced off for TV players. For example, value true with
                // isTvPlayer true stores false, and that stored value is what the UI receives.
                field = value && !(settings?.isTvPlayer ?: false)
                launch(Dispatchers.Main) {
                    updateCanGoToByLabel(this@VASTVideoView, field)
                }
            }

        init {
            this.isActive = true
        }

        override fun playerIsPlaying(player: PlayerLayerView, playing: Boolean) {
            this.isPlaying = playing
        }

        override fun playerPlayTimeDidChange(player: PlayerLayerView, currentTime: Double, totalTime: Double) {
        }

        override fun playerBitrateChanged(player: PlayerLayerView, oldBitrate: Double, newBitrate: Double) {
        }

        override fun playerLoadedTimeDidChange(player: PlayerLayerView, loadedDuration: Double, totalDuration: Double) {
        }


        override fun playerStateDidChanged(player: PlayerLayerView, state: PlayerState) {
            when (state) {
                PlayerState.Buffering -> {
                    // The loading indicator shows only while buffering during playback. Buffering
                    // while paused clears it.
                    this.isLoading = player.isPlaying()
                }

                PlayerState.ReadyToPlay -> {
                    val model = this@VASTVideoView.model ?: return
                    // ReadyToPlay can arrive repeatedly, for example after rebuffering. Comparing
                    // adIds makes custom tracking, impressions, start and creativeView fire only
                    // when the adId differs from the last one handled.
                    if (lastAdId != model.adId) {
                        lastAdId = model.adId
                        (model.extensions.filterIsInstance<Extension.CustomTracking>().mapNotNull { it.value } + model.impression.mapNotNull { Uri.parse(it) }).forEach {
                            this.hitUrl(it)
                        }
                        this.track(TrackingEvent.EventType.start)
                        this.track(TrackingEvent.EventType.creativeView)
                    }
                    // Interaction is re-enabled on every ReadyToPlay, not only the first.
                    this.interactive = true
                }

                PlayerState.BufferFinished -> {
                    this.isLoading = false
                }

                PlayerState.Error -> {
                    error()
                }

                PlayerState.PlayedToTheEnd -> {
                    success()
                }

                else -> {}
            }
        }

        // Starts null, so the first ReadyToPlay for a model with a non-null adId fires the
        // impressions.
        private var lastAdId : String? = null

        override fun resume() {
            this.track(TrackingEvent.EventType.resume)
            this.player?.play()
        }

        override fun pause() {
            this.track(TrackingEvent.EventType.pause)
            this.player?.pause()
        }

        override fun goto(context: VastViewGoToContext) {
            // && binds tighter than ||. Any goto is refused when canGoTo is false, and a Label
            // goto also needs canGoToByLabel.
            if (!canGoTo || context == VastViewGoToContext.Label && !canGoToByLabel) {
                return
            }
            this.showDialog(context)
        }

        override fun close() {
            this.track(TrackingEvent.EventType.close)
            // The tracking event is fired before the player is released. The closeAd notification
            // runs afterwards on Default.
            this.reset()
            launch {
                closeAd(this@VASTVideoView)
            }
        }

        override fun skip() {
            // Order matters here: skip tracking, then SkipAd extension URLs, then player release,
            // then the synchronous skip notification to listeners, and only then the skipAd
            // coroutine.
            this.track(TrackingEvent.EventType.skip)
            model?.extensions?.filterIsInstance<Extension.SkipAd>()?.forEach {
                it.value?.let { hitUrl(it) }
            }
            this.reset()
            multicast.invoke(skipNotification(this@VASTVideoView))
            launch {
                skipAd(this@VASTVideoView)
            }
        }

        override fun reset() {
            // Pauses before releasing. isPlaying is cleared because no callback may follow a
            // release.
            this.player?.pause()
            this.player?.releasePlayer()
            this.isPlaying = false
        }

        fun error() {
            // Each error URL from the model is hit before listeners are told. With no model, only
            // the report and notification happen.
            model?.errors?.forEach {
                hitUrl(Uri.parse(it))
            }
            launch {
                reportError(this@PlayerItem)
            }
            multicast.invoke(errorNotification(this@VASTVideoView))
            this.reset()
        }

        fun track(type : TrackingEvent.EventType) {
            // Hits every tracking event whose type matches. With no model, or no match, nothing is
            // sent.
            model?.trackingEvents?.filter { it.type == type }?.mapNotNull { Uri.parse(it.trackUrl) }?.forEach { hitUrl(it) }
        }

        // Returns the job so the suspending play() of the view can wait for playAd to finish on
        // the main thread.
        fun play() : Job {
            return launch(Dispatchers.Main) {
                playAd(this@PlayerItem)
            }
        }

        private fun success() {
            // Completion tracking goes out before the player is released.
            track(TrackingEvent.EventType.complete)
            launch {
                completeAd(this@PlayerItem, this@VASTVideoView)
            }
            this.reset()
        }

        fun preparePlayerForNewAd() {
            // Does nothing when no model is set. Otherwise it resets the counter and all flags,
            // then registers time handlers before the player is pointed at the video.
            model?.let { model->
                this@VASTVideoView.updateCounter(0.0, model.creativeDuration)
                this.player?.pause()
                this.isActive = true
                this.canSkip = false
                this.canClose = false
                this.isLoading = true
                this.interactive = false
                // Taken from the first IsClickable extension; defaults to false when there is
                // none.
                this.canGoTo = model.extensions.filterIsInstance<Extension.IsClickable>().firstOrNull()?.value ?: false
                // Label navigation needs the ad to be clickable and to have no StartTime
                // extension. With StartTime present, navigation instead depends on the
                // startTimePoint handler registered below.
                this.canGoToByLabel = canGoTo && model.extensions.none { extension -> extension is Extension.StartTime }
                this@VASTVideoView.vastViewOverlay?.adTitleText(resources.getText(R.string.default_ad_title).toString())
                // Quartile handlers sit at fractions of creativeDuration; a 20-second creative
                // gives points at 5, 10 and 15.
                this.player?.pointsHandlers?.addAll(listOf(
                    Once(model.creativeDuration*0.25) {
                        quarterPoint(this, this@VASTVideoView)
                    },
                    Once(model.creativeDuration*0.5) {
                        halfPoint(this, this@VASTVideoView)
                    },
                    Once(model.creativeDuration*0.75) {
                        threeQuarterPoint(this, this@VASTVideoView)
                    },
                    Any {
                        endPoint(this@VASTVideoView, model)
                    }
                ))


                // A skip offset, when present, adds one more one-shot handler at that time.
                model.skipOffset?.let {
                    this.player?.pointsHandlers?.add(Once(it) {
                        skipOffsetPoint(this)
                    })
                }
                this@VASTVideoView.apply {
                    model.extensions.forEach { extension ->
                        when (extension) {
                            is Extension.LinkTxt -> {
                                vastViewOverlay?.adLinkText(extension.value)
                            }
                            is Extension.AdTitle -> {
                                vastViewOverlay?.adTitleText(extension.value)
                            }
                            is Extension.AdTune -> {
                                vastViewOverlay?.setTuneMenu(extension.show, extension.token, extension.advertiserInfo)
                            }
                            is Extension.SkipTime -> {
                                this@PlayerItem.player?.pointsHandlers?.add(Once(extension.value) {
                                    skipTimePoint(this@PlayerItem)
                                })
                            }
                            is Extension.SkipTime2 -> {
                                this@PlayerItem.player?.pointsHandlers?.add(Once(extension.value) {
                                    skipTime2Point(this@PlayerItem)
                                })
                            }
                            is Extension.FiveSecondPoint -> {
                                // This handler always fires at 5.0 on the player's time scale,
                                // whatever the creative's length.
                                this@PlayerItem.player?.pointsHandlers?.add(Once(5.0) {
                                    fiveSecondPoint(this@PlayerItem, extension)
                                })
                            }
                            is Extension.StartTime -> {
                                // StartTime gets a handler only for clickable ads, which matches
                                // canGoToByLabel being false whenever StartTime exists.
                                if (canGoTo) {
                                    this@PlayerItem.player?.pointsHandlers?.add(Once(extension.value) {
                                        startTimePoint(this@PlayerItem)
                                    })
                                }
                            }

                            else -> {}
                        }
                    }
                }

                // The listener is set again here because isActive may have been toggled since
                // init. Then the video is prepared through the cache, and playback is set back to
                // the start.
                this.player?.setListener(this)
                this.player?.prepareCacheUrl(url = model.videoUrl, isSoftwareRender = settings?.isSoftwareRender ?: false, preLoadingService = preLoadingService)
                this.player?.seek(0.0)
            }
        }

        internal fun openAd(goToContext: VastViewGoToContext) {

            // Only label clicks fire the AddClick extension URLs. Every context then fires the
            // non-through click trackers.
            if (goToContext == VastViewGoToContext.Label) {
                model?.extensions?.filterIsInstance<Extension.AddClick>()?.forEach {
                    this.hitUrl(it.value)
                }
            }

            model?.videoClicks?.filter{it.type != VideoClick.ClickType.through}?.mapNotNull { it.clickUrl }?.forEach {
                this.hitUrl(it)
            }

            // Only the first through click is opened. The settings handler wins when present;
            // otherwise an ACTION_VIEW intent is used.
            model?.videoClicks?.firstOrNull { it.type == VideoClick.ClickType.through }?.clickUrl?.let { uri ->
                settings?.showUrlHandler?.invoke(uri.toString())
                    ?: run {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = uri
                        val activityToOpen = intent.resolveActivity(this@VASTVideoView.context.packageManager)

                        // With no activity to handle the URI, the whole block ends here, so the ad
                        // is neither closed nor paused.
                        if (activityToOpen == null) return@let

                        this@VASTVideoView.context.startActivity(intent)
                    }
                // A CloseAct extension set to true closes the ad after opening the link. Otherwise
                // the ad is just paused, which also sends pause tracking.
                if (model?.extensions?.filterIsInstance<Extension.CloseAct>()?.firstOrNull()?.value ?: false) {
                    this@VASTVideoView.multicast.invoke(closeNotification(this@VASTVideoView))
                    this.close()
                } else {
                    this.pause()
                }
            }


        }

        internal fun hitUrl(uri: Uri) {
            // Placeholders are filled from settings before sending. The request runs on IO and its
            // result is not awaited.
            val url = uri.toString().prepareUrl(settings?.valuesForMustaches, settings?.valuesForBrackets)
            val updatedUri = Uri.parse(url)
            launch(Dispatchers.IO) {
                // HTTPS is forced only when forceHttps is explicitly true. With no settings, an
                // empty user agent is sent.
                NetworkManager.touch(updatedUri, settings?.forceHttps == true, settings?.userAgent ?: "")
            }
        }

        private fun showDialog(goToContext: VastViewGoToContext) {
            // With no adShowConfirmation handler in settings, the goto request is silently
            // dropped.
            settings?.adShowConfirmation?.invoke(goToConfirmation(this, goToContext, this@VASTVideoView))
        }

    }
    var playerItem: PlayerItem? = null
    val preLoadingService : VideoPreLoadingService = VideoPreLoadingService(context)
    /**
     * The lazy value is computed once, on first access, and it reads model at that moment. If
     * model is still null then, the deferred completes without caching and later calls never
     * retry.
     */
    private val cachingDeferred by lazy {
        return@lazy async(Dispatchers.IO) {
            preLoadingService.preCacheVideo(model?.videoUrl ?: return@async)
        }
    }

    override fun beginCaching() {
        // Waiting on IO keeps the caller free. Repeated calls await the same single caching job.
        launch(Dispatchers.IO) {
                cachingDeferred.await()
            return@launch
        }
    }

    init {
        // Inflating with attachToRoot true adds player_layer as a child, which PlayerItem's lookup
        // depends on.
        LayoutInflater.from(getContext()).inflate(R.layout.view_vast_v, this, true)
        setFocusable(false)
    }

    override fun onSkip() {
        // Each overlay callback notifies the tracking listener first, then forwards to the
        // PlayerItem. Both steps are skipped when prepare() has not run.
        settings?.vastTrackingListener?.onSkip()
        playerItem?.skip()
    }

    override fun onClose() {
        settings?.vastTrackingListener?.onClose()
        playerItem?.close()
    }

    override fun onGoto(context: VastViewGoToContext) {
        settings?.vastTrackingListener?.goTo()
        playerItem?.goto(context)
    }

    override fun onPlay() {
        settings?.vastTrackingListener?.onPlay()
        this.playerItem?.resume()
        this.vastViewOverlay?.isPlaying(true)
    }

    override fun release() {
        // The player is released and the cache disposed before the coroutines are cancelled. After
        // this, new launches on the scope do not run.
        playerItem?.reset()
        preLoadingService.dispose()
        coroutineContext.cancelChildren()
        coroutineContext.cancel()
    }

    override suspend fun prepare(data: kotlin.Any?, adSettings: AdSettings?) {
        // The cast throws for null or for any type other than VastVideoModel.
        model = (data as VastVideoModel)
        duration = (data.creativeDuration*1000).toInt()
        // The PlayerItem is built before settings is assigned. Its init only attaches the listener
        // and does not read settings.
        playerItem = PlayerItem()
        // Settings of any type other than VastSettings leave settings null, so the default overlay
        // and default flags are used.
        settings = adSettings as? VastSettings
        vastViewOverlay = settings?.vastViewOverlayProducer?.invoke() ?: AdSDKVastViewOverlay(context)
        vastViewOverlay?.setActionListener(this)
        // The overlay view is detached from any earlier parent first, since addView throws for a
        // view that already has one.
        if (vastViewOverlay?.view != null) {
            (vastViewOverlay?.view?.parent as ViewGroup?)?.removeView(vastViewOverlay?.view)
        }
        this.addView(vastViewOverlay?.view)
    }

    override suspend fun getAdDuration(): Int = duration

    override suspend fun getAllViews(): List<AdView> = listOf(this)

    override suspend fun play() {
        playerItem?.play()?.join()
    }

    /**
     * Exclusive comes from the first Exclusive extension and is false when there is none.
     */
    override suspend fun getMeta(): AdMeta = VastAdMeta(model?.extensions
        ?.filterIsInstance<Extension.Exclusive>()
        ?.firstOrNull()?.value ?: false)


    override suspend fun getVastURL(): List<String> {
        return listOfNotNull(model?.vastUrl)
    }

    override suspend fun getCreativeURL(): List<String> {
        return listOfNotNull(model?.videoUrl)
    }

    override suspend fun getCreativeMimetype(): List<String> {
        return listOfNotNull(model?.contentType)
    }

    override suspend fun getCreativeBannerId(): List<String> {
        // Returns an empty list when no model is set.
        return model?.extensions?.filterIsInstance<Extension.BannerId>()?.map { it.bannerId } ?: listOf()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Losing window focus pauses the player directly and updates the overlay. No pause
        // tracking is sent on this path, unlike PlayerItem.pause().
        if (!hasWindowFocus) {
            this.findViewById<PlayerLayerView>(R.id.player_layer)?.pause()
            this.vastViewOverlay?.isPlaying(false)
        }
    }

    /**
     * Posts to the main thread. The listener gets whole units, with 7.9 becoming 7, while the
     * overlay gets the exact values.
     */
    internal fun updateCounter(current: Double, total: Double) {
        launch(Dispatchers.Main) {
            settings?.vastTrackingListener?.onTimeUpdate(current.toInt())
            vastViewOverlay?.updateCounter(current, total)
        }
    }

}
