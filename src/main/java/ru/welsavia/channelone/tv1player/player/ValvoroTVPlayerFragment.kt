/*
 * Hosts the live player in a fragment. It builds its own stack of views, loads a JSON
 * configuration on the IO dispatcher and then, back on the main thread, picks an orbit by UTC
 * offset. It assembles the stream address, optionally routed through the peer-to-peer delivery,
 * and starts a ModernValvoroTVPlayer. The anonymous listener objects are passed into that player
 * and its VideoPlayer, and they route stream, ad and buffering events to the control panel and the
 * host's listener. Everything built for a view (job, player, delivery, panel) is released in
 * onDestroyView, so loading can restart cleanly with the next view.
 */
package ru.welsavia.channelone.tv1player.player

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.dorsaren.sdk.InitializationException
import com.dorsaren.sdk.TeleportSDK
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import java.io.IOException
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.tvis.views.TvisContainerView
import ru.welsavia.channelone.tv1player.ValvoroSDK
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener
import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.p2p.TeleportBufferingListener
import ru.welsavia.channelone.tv1player.player.model.AdPlayerSettings
import ru.welsavia.channelone.tv1player.player.model.AdQuartile
import ru.welsavia.channelone.tv1player.player.model.OrbitDependentlyDataSource
import ru.welsavia.channelone.tv1player.player.model.OrbitInfo
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatisticTracker
import ru.welsavia.channelone.tv1player.util.Loggi

/**
 * The live player as a fragment. It reads the remote configuration named in its arguments
 * (see PlayerLiveFragmentBuilder), picks the broadcast orbit for the viewer's time zone, builds a
 * ModernValvoroTVPlayer and hands it to the host through ValvoroTVPlayerListener.
 */
class ValvoroTVPlayerFragment : Fragment(), CoroutineScope {

    /**
     * Receives the failures that stop the player from playing (a bad configuration).
     */
    fun interface ValvoroTVPlayerErrorHandler {
        /**
         * Called only through reportError, so it hears of configuration failures; playback errors
         * reach the host's listener alone.
         */
        fun handleError(errorCode: VideoPlayer.ErrorCode, message: String)
    }

    // A new job for each view: work of a destroyed view is cancelled with it.
    private var job: Job = SupervisorJob()
    /**
     * Coroutines resume on the main thread, so the view fields may be touched after each
     * suspension.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private var valvoroTVPlayerListener: ValvoroTVPlayerListener? = null
    private var errorHandler: ValvoroTVPlayerErrorHandler? = null
    private var vastViewOverlayProducer: (() -> VastViewOverlay)? = null

    /**
     * Set only once startPlayer completes; until then every call through it is a no-op, and events
     * that arrive earlier are dropped.
     */
    private var player: ModernValvoroTVPlayer? = null
    /**
     * Non-null only while a delivery session started successfully; disposed with the view.
     */
    private var teleportSDK: TeleportSDK? = null
    private var controls: LiveStreamControlsView? = null
    private var videoContainer: StyledPlayerView? = null
    private var adContainer: FrameLayout? = null
    private var tvisContainer: TvisContainerView? = null
    /**
     * Guards against repeated notifications: the host hears true once per ad break and false once
     * when the stream returns.
     */
    private var advertShowing = false
    /**
     * Read by onPrepared to choose between STARTED and PAUSED; copied from ARG_PLAY_AFTER_INIT in
     * startPlayer.
     */
    private var autoPlayback = true
    /**
     * The configuration's flag ANDed with the argument; when false, showLoading never shows the
     * spinner.
     */
    private var progressBarVisible = true

    fun setValvoroTVPlayerListener(listener: ValvoroTVPlayerListener?) {
        valvoroTVPlayerListener = listener
    }

    fun setValvoroTVPlayerErrorHandler(handler: ValvoroTVPlayerErrorHandler?) {
        errorHandler = handler
    }

    /**
     * The host's overlay over playing ads (skip, links); used by every ad viewer built after this
     * call.
     */
    fun setVastViewOverlayProducer(producer: () -> VastViewOverlay) {
        vastViewOverlayProducer = producer
        // Also pushed to a player that already exists; a player built later picks the producer up
        // in startPlayer.
        player?.setVastViewOverlayProducer(producer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val args = arguments ?: Bundle()
        // Fresh job per view: the previous one was cancelled in onDestroyView.
        job = SupervisorJob()
        val root = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
        val matchParent = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The panel below replaces ExoPlayer's own controller.
        val video = StyledPlayerView(context).apply { useController = false }
        // Starts hidden.
        val ads = FrameLayout(context).apply { visibility = View.GONE }
        val tvis = TvisContainerView(context)
        val panel = LiveStreamControlsView(context, args.getInt(ARG_CUSTOM_CONTROLS, 0)).apply {
            isTvPlayer(args.getBoolean(ARG_IS_TV_PLAYER, false))
            setLogoVisible(args.getBoolean(ARG_LOGO_VISIBLE, true))
        }
        // Views stack in the order added: video at the bottom, then the tvis layer, then ads, with
        // the panel on top so its buttons stay reachable.
        root.addView(video, FrameLayout.LayoutParams(matchParent))
        root.addView(tvis, FrameLayout.LayoutParams(matchParent))
        root.addView(ads, FrameLayout.LayoutParams(matchParent))
        root.addView(panel, FrameLayout.LayoutParams(matchParent))

        videoContainer = video
        adContainer = ads
        tvisContainer = tvis
        controls = panel
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When enabled, the back button removes this fragment instead of reaching the activity.
        // The callback is tied to the view's lifecycle, so it goes away with the view.
        if (arguments?.getBoolean(ARG_CLOSE_WHEN_EXIT_PRESSED, false) == true) {
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Allowing state loss keeps the removal from throwing if back is pressed after
                    // the activity saved its state.
                    parentFragmentManager.beginTransaction().remove(this@ValvoroTVPlayerFragment).commitAllowingStateLoss()
                }
            })
        }
        // Runs in this fragment's scope, so destroying the view cancels a load still in progress.
        launch { loadAndStart() }
    }

    override fun onStart() {
        super.onStart()
        // Visibility follows the fragment's start and stop; startPlayer applies the current state
        // to a player built while stopped.
        player?.setPlayerHidden(false)
    }

    override fun onStop() {
        player?.setPlayerHidden(true)
        super.onStop()
    }

    override fun onDestroyView() {
        // Cancelled first, so a load still in flight cannot build a new player after the teardown
        // below.
        job.cancel()
        player?.stop()
        player = null
        // Ends the peer-to-peer session that deliveredUrl opened for this view.
        teleportSDK?.dispose()
        teleportSDK = null
        controls?.release()
        controls = null
        videoContainer = null
        adContainer = null
        tvisContainer = null
        super.onDestroyView()
    }

    private suspend fun loadAndStart() {
        val context = context ?: return
        // Initialises the SDK on demand when the host has not done so.
        if (ValvoroSDK.getInstance() == null) ValvoroSDK.init(context)
        val args = arguments ?: Bundle()

        val configUrl = args.getString(ARG_REMOTE_CONFIG_URL)
        // Both a missing and a blank address are reported as REMOTE_CONFIG without any request.
        if (configUrl.isNullOrBlank()) {
            reportError(VideoPlayer.ErrorCode.REMOTE_CONFIG, "No configuration address")
            return
        }
        val configuration = try {
            loadConfiguration(context, configUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Loggi.w("Configuration $configUrl failed: ${e.message}")
            reportError(VideoPlayer.ErrorCode.REMOTE_CONFIG, "Configuration error: ${e.message}")
            return
        }
        // The view may have been destroyed while the configuration loaded; then nothing is built.
        if (view == null) return
        startPlayer(context, args, configuration)
    }

    private suspend fun loadConfiguration(context: Context, url: String): PlayerConfiguration =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).get().build()
            // use closes the response on both the success and the failure path.
            configClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                // A non-2xx code or an empty body becomes an IOException, which loadAndStart
                // reports as REMOTE_CONFIG with message "HTTP <code>".
                if (!response.isSuccessful || body.isNullOrBlank()) {
                    throw IOException("HTTP ${response.code}")
                }
                // Gson returns null for a body that is the JSON literal null; that case is turned
                // into an error too.
                Gson().fromJson(body, PlayerConfiguration::class.java)
                    ?: throw IOException("Empty configuration")
            }
        }

    private fun startPlayer(context: Context, args: Bundle, configuration: PlayerConfiguration) {
        // Any missing view means the view was torn down, so it returns without reporting.
        val panel = controls ?: return
        val video = videoContainer ?: return
        val ads = adContainer ?: return
        val tvis = tvisContainer ?: return

        // The spinner shows only when both the configuration and the argument allow it. The result
        // is written back into the configuration, which is later passed to the data source mapper.
        configuration.isProgressBarVisible =
            configuration.isProgressBarVisible && args.getBoolean(ARG_PROGRESS_BAR_VISIBLE, true)
        progressBarVisible = configuration.isProgressBarVisible

        // The host hears the chosen orbit before playback starts; a null id or title is sent as an
        // empty string.
        val orbit = chooseOrbit(configuration, args.getString(ARG_TIMEZONE))
        if (orbit != null) {
            valvoroTVPlayerListener?.onOrbitChanged(
                OrbitInfo(orbit.first.id ?: "", orbit.first.title ?: "", orbit.second)
            )
        }
        // An orbit's non-blank stream address wins; otherwise the configuration's top-level stream
        // is used.
        val streamUrl = orbit?.first?.streamUrl?.takeIf { it.isNotBlank() } ?: configuration.streamUrl
        if (streamUrl.isNullOrBlank()) {
            reportError(VideoPlayer.ErrorCode.REMOTE_CONFIG, "No stream in the configuration")
            return
        }

        autoPlayback = args.getBoolean(ARG_PLAY_AFTER_INIT, true)
        // The access token is added before the delivery rewrites the address, so the rewritten
        // manifest address carries it.
        val sourceUrl = deliveredUrl(context, withAccessToken(streamUrl, args.getString(ARG_ACCESS_TOKEN)), configuration.teleportApiKey)
        // A DRM licence is attached only when the configuration names a non-blank licence address.
        val dataSource = PlayerDataSourceMapper.mapDataToLivePlayerDataSource(
            null,
            SourceInfo(sourceUrl),
            configuration.drmLicenseUrl?.takeIf { it.isNotBlank() }?.let { DrmInfo(it) },
            configuration,
            autoPlayback,
            null,
            orbit?.first?.let { OrbitDependentlyDataSource(it.adInjectionsScheduleUrl, it.adRestrictionsApiUrl) },
            secondaryApiErrorListener,
            true
        )

        // isInPictureInPictureMode exists only from API 24 (N), so older devices always pass
        // false.
        val isInPictureInPicture = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                activity?.isInPictureInPictureMode == true
        val newPlayer = ModernValvoroTVPlayer(
            context,
            panel,
            Util.getUserAgent(context, USER_AGENT_NAME),
            ads,
            tvis,
            args.getBoolean(ARG_IS_TV_PLAYER, false),
            video,
            completionCallbacks,
            bufferingPlayerListener,
            teleportBufferingListener,
            adEventsForwarder,
            isInPictureInPicture,
            isFirstStart,
            adPlayerSettings(configuration),
            args.getBoolean(ARG_SOFTWARE_AD_RENDER, false)
        )
        // Process-wide flag: the next fragment in the same process builds its player with
        // isFirstStart false.
        isFirstStart = false
        // 0 leaves ExoPlayer's default bandwidth estimate (see VideoPlayer.buildPlayer).
        newPlayer.initialBitrate = args.getInt(ARG_INITIAL_BITRATE, 0).toLong()
        // Applies a producer the host set before the player existed.
        vastViewOverlayProducer?.let { newPlayer.setVastViewOverlayProducer(it) }
        newPlayer.mVideoPlayer.setCallbacksListener(playerCallbacks)
        newPlayer.mVideoPlayer.resolutionObserver = VideoPlayer.OnVideoResolutionChangedListener { width, height ->
            valvoroTVPlayerListener?.onVideoResolutionChanged(width, height)
        }
        // If the configuration finished loading while the fragment was stopped, the player starts
        // hidden and onStart reveals it.
        newPlayer.setPlayerHidden(!isStarted())
        player = newPlayer

        panel.setActionsListener(panelActions)
        panel.setTitle(dataSource.videoTitle)
        panel.show()

        // The host gets the api before start, so listeners it attaches there already receive the
        // first playback events.
        valvoroTVPlayerListener?.onInitValvoroTVPlayer(newPlayer)
        // "live" is used as the statistics slug when the configuration names none.
        newPlayer.start(dataSource, autoPlayback, ValvoroStatisticTracker(configuration.valvoroSlug ?: "live"), null)
    }

    /**
     * True between onStart and onStop.
     */
    private fun isStarted(): Boolean =
        lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)

    /**
     * The orbit whose lower bound is the highest one not above the viewer's offset from UTC; a
     * viewer west of every orbit gets the one with the lowest bound.
     */
    private fun chooseOrbit(configuration: PlayerConfiguration, timezone: String?): Pair<PlayerConfiguration.OrbitEntry, Int>? {
        // Null entries are dropped; a missing or empty list means no orbit, and the top-level
        // stream is used.
        val orbits = configuration.orbits?.filterNotNull().orEmpty()
        if (orbits.isEmpty()) return null
        val zone = if (timezone.isNullOrBlank()) TimeZone.getDefault() else TimeZone.getTimeZone(timezone)
        // The offset at this instant includes daylight saving and is floored to whole hours: +3:00
        // gives 3, and −3:30 (−12 600 000 ms) gives −4. An unrecognised zone id yields GMT, that
        // is 0.
        val offsetHours = zone.getOffset(System.currentTimeMillis()).floorDiv(MS_IN_HOUR)
        // With bounds 2, 4 and 7: offset 5 picks 4, offset 9 picks 7, and offset 1 has no bound at
        // or below it, so it falls back to 2.
        val orbit = orbits.filter { it.minUtcOffsetHours <= offsetHours }.maxByOrNull { it.minUtcOffsetHours }
            ?: orbits.minByOrNull { it.minUtcOffsetHours }
            ?: return null
        return orbit to offsetHours
    }

    private fun withAccessToken(url: String, accessToken: String?): String {
        // No token means the address is used unchanged.
        if (accessToken.isNullOrBlank()) return url
        // The token is added as an encoded query parameter next to any existing query.
        return Uri.parse(url).buildUpon().appendQueryParameter(ACCESS_TOKEN_PARAMETER, accessToken).build().toString()
    }

    /**
     * With a peer-to-peer api key the stream is read through the delivery's local proxy; when
     * the delivery can't start, straight from the CDN.
     */
    private fun deliveredUrl(context: Context, url: String, apiKey: String?): String {
        // Without an api key the delivery is not used at all.
        if (apiKey.isNullOrBlank()) return url
        // The SDK's process-wide init runs once per process, guarded by a flag in the companion
        // object.
        if (!teleportInitialized) {
            TeleportSDK.init(context)
            teleportInitialized = true
        }
        // A new session is created for each player, and the one from the previous view is disposed
        // in onDestroyView.
        val sdk = TeleportSDK(apiKey)
        return try {
            sdk.start()
            // Kept only after start succeeds, so onDestroyView and the buffering listener see only
            // a running session.
            teleportSDK = sdk
            sdk.getChangedManifestUrl(Uri.parse(url)).toString()
        } catch (e: InitializationException) {
            Loggi.w("Peer-to-peer delivery unavailable: ${e.message}")
            // Only InitializationException falls back to the direct address; other exceptions
            // propagate to the caller.
            sdk.dispose()
            url
        }
    }

    /**
     * Unknown or missing configuration values fall to defaults. An adQuartile other than "first"
     * or "third" (in any case) gives SECOND, and any midroll behaviour but "end_slot" (in any
     * case), including null, gives SKIP_AD.
     */
    private fun adPlayerSettings(configuration: PlayerConfiguration) = AdPlayerSettings(
        adQuartile = when (configuration.adQuartile?.lowercase()) {
            "first" -> AdQuartile.FIRST
            "third" -> AdQuartile.THIRD
            else -> AdQuartile.SECOND
        },
        midrollSlotDurationBehaviour = if (configuration.midrollSlotDurationBehaviour.equals("end_slot", ignoreCase = true))
            MidrollSlotDurationBehaviour.END_SLOT else MidrollSlotDurationBehaviour.SKIP_AD,
        isMidrollSkippable = configuration.isMidrollSkippable,
        isUseMultiVast = configuration.isUseMultiVast,
        onURLClick = null
    )

    private fun showLoading() {
        // Respects the configuration's progress-bar flag; hideLoading is called unconditionally
        // elsewhere.
        if (progressBarVisible) controls?.showLoading()
    }

    private fun reportError(code: VideoPlayer.ErrorCode, message: String) {
        // The listener hears first, then the error handler.
        valvoroTVPlayerListener?.onErrorValvoroTVPlayer(message, code)
        errorHandler?.handleError(code, message)
    }

    /**
     * The host learns of an ad when its first ad starts and of the return to the stream when the
     * stream player takes over again.
     */
    private fun advertStarted() {
        if (!advertShowing) {
            advertShowing = true
            valvoroTVPlayerListener?.onAdvertValvoroTVPlayer(true)
        }
    }

    private fun streamResumed() {
        // Stays in the ad state while the stream player is still marked ADVERT, so a panel state
        // change during an ad does not end the ad break for the host.
        if (advertShowing && player?.mVideoPlayer?.contentType != VideoPlayer.ContentType.ADVERT) {
            advertShowing = false
            valvoroTVPlayerListener?.onAdvertValvoroTVPlayer(false)
        }
    }

    /**
     * Every ad kind (pre-roll, mid-roll, pause-roll) goes through advertStarted, so only the first
     * ad of a break is announced. A paused ad is always reported, while completion and errors are
     * ignored here.
     */
    private val completionCallbacks = object : CompletionCallbacks {
        override fun onPreRollStarted(vastSessionId: String?) = advertStarted()
        override fun onPreRollCompleted() = Unit
        override fun onPreRollError() = Unit
        override fun onPreRollPaused() {
            valvoroTVPlayerListener?.onPausedAdvertValvoroTVPlayer()
        }

        override fun onMidRollStarted(adId: String?) = advertStarted()
        override fun onMidRollCompleted() = Unit
        override fun onMidRollError() = Unit
        override fun onMidRollPaused() {
            valvoroTVPlayerListener?.onPausedAdvertValvoroTVPlayer()
        }

        override fun onPauseRollStarted(adId: String?) = advertStarted()
        override fun onPauseRollCompleted() = Unit
        override fun onPauseRollError() = Unit
        override fun onPauseRollPaused() {
            valvoroTVPlayerListener?.onPausedAdvertValvoroTVPlayer()
        }
    }

    /**
     * Forwards ad buffering and heartbeat to the player's hostAdEventsListener; events arriving
     * before the player is assigned are dropped.
     */
    private val adEventsForwarder = object : AdEventsListener {
        override fun onBuffering(isBuffering: Boolean) {
            player?.hostAdEventsListener?.onBuffering(isBuffering)
        }

        override fun heartbeat(durationSec: Int) {
            player?.hostAdEventsListener?.heartbeat(durationSec)
        }
    }

    /**
     * Shows the spinner only when it is enabled; hides it always.
     */
    private val bufferingPlayerListener = object : BufferingPlayerListener {
        override fun onBufferingChanged(isBuffering: Boolean) {
            if (isBuffering) showLoading() else controls?.hideLoading()
        }
    }

    /**
     * Tells the peer-to-peer session about stalls; a no-op without a running session.
     */
    private val teleportBufferingListener = object : TeleportBufferingListener {
        override fun onBuffering() {
            teleportSDK?.buffering()
        }
    }

    /**
     * Failures of the orbit's secondary endpoints are only logged and never stop playback.
     */
    private val secondaryApiErrorListener = object : SecondaryApiErrorListener {
        override fun onSecondaryApiError(url: String, error: Throwable) {
            Loggi.w("Secondary api $url: ${error.message}")
        }
    }

    /**
     * Stream events: the panel follows the state; the host hears of timeline, mute and errors.
     */
    private val playerCallbacks = object : PlayerCallbacks {
        // A new preparation means the stream is being loaded again, which may end an ad break for
        // the host.
        override fun onPreparing() {
            showLoading()
            streamResumed()
        }

        override fun onPrepared() {
            controls?.hideLoading()
            val videoPlayer = player?.mVideoPlayer ?: return
            // An ad keeps the stream paused; the slot's end starts the stream itself.
            if (videoPlayer.contentType == VideoPlayer.ContentType.ADVERT) return
            // Applies the host's choice from ARG_PLAY_AFTER_INIT. The same content type is passed,
            // so only the state changes.
            if (autoPlayback) {
                videoPlayer.setState(VideoPlayer.State.STARTED, videoPlayer.contentType)
            } else {
                videoPlayer.setState(VideoPlayer.State.PAUSED, videoPlayer.contentType)
            }
        }

        // onStarted and onResume both signal that the stream plays again, so each may end an ad
        // break.
        override fun onStarted() {
            controls?.showPlayState()
            streamResumed()
        }

        override fun onResume() {
            controls?.showPlayState()
            streamResumed()
        }

        override fun onPause() {
            controls?.showPauseState()
        }

        override fun onStartSeek() {
            controls?.showSeekState()
        }

        override fun onSeekComplete() {
            controls?.showPlayState()
        }

        override fun onTimeLineChanged(timestamp: Long) {
            valvoroTVPlayerListener?.onTimelineChanged(timestamp)
        }

        override fun onStop() {
            controls?.showStopState()
        }

        // Falls back to the exception's class name when it has no message.
        override fun onError(ex: Exception) {
            controls?.hideLoading()
            valvoroTVPlayerListener?.onErrorValvoroTVPlayer(ex.message ?: ex.javaClass.simpleName, VideoPlayer.ErrorCode.PLAYBACK)
        }

        // The live panel shows no position, so timing updates are ignored.
        override fun updateTimeInfo(duration: Int, currentPosition: Int) = Unit

        override fun updateBufferingInfo(percent: Int) {
            controls?.setBufferInfo(percent)
        }

        override fun onMute(mute: Boolean) {
            controls?.showMuteState(mute)
            valvoroTVPlayerListener?.onMute(mute)
        }

        override fun onSubtitlesReceived(isReceived: Boolean) {
            controls?.hasSubtitles(isReceived)
        }

        override fun onSubtitlesChanged(subtitles: Subtitle?) {
            controls?.setSubtitle(subtitles)
        }
    }

    /**
     * The panel's buttons act on the player and are reported to the host.
     */
    private val panelActions = object : VideoPanel.Actions {
        // Each button first tells the host, then acts on the player.
        override fun onPlayClick() {
            valvoroTVPlayerListener?.onPlayClick()
            player?.resume()
        }

        override fun onPauseClick() {
            valvoroTVPlayerListener?.onPauseClick()
            player?.pause()
        }

        override fun onStopClick() {
            valvoroTVPlayerListener?.onStopClick()
            player?.stop()
        }

        override fun onQualityClick() {
            valvoroTVPlayerListener?.onQualityClick()
        }

        // Cycles through the subtitle tracks; after the last one subtitles turn off
        // (VideoPlayer.selectNextSubtitle).
        override fun onSubtitlesClick() {
            valvoroTVPlayerListener?.onSubtitlesButtonClick()
            player?.mVideoPlayer?.selectNextSubtitle()
        }

        override fun onStopInteractionWithPanel(isReadyToHideUi: Boolean) = Unit
        override fun onStartInteractionWithPanel() = Unit
        override fun onContinueInteractionWithPanel() = Unit
    }

    companion object {
        /**
         * Argument keys read from the fragment's Bundle.
         */
        const val ARG_REMOTE_CONFIG_URL = "arg_remote_config_url"
        const val ARG_CUSTOM_CONTROLS = "arg_res_live_stream_controls"
        const val ARG_TIMEZONE = "arg_timezone"
        const val ARG_PLAY_AFTER_INIT = "is_play_after_init"
        const val ARG_INITIAL_BITRATE = "initial_bitrate"
        const val ARG_SOFTWARE_AD_RENDER = "is_software_ad_render"
        const val ARG_ACCESS_TOKEN = "access_token"
        const val ARG_CLOSE_WHEN_EXIT_PRESSED = "close_fragment_when_exit_pressed"
        const val ARG_LOGO_VISIBLE = "is_valvoro_logo_visible"
        const val ARG_PROGRESS_BAR_VISIBLE = "is_progress_bar_visible"
        const val ARG_IS_TV_PLAYER = "is_tv_player"

        private const val USER_AGENT_NAME = "ValvoroTVPlayer"
        private const val ACCESS_TOKEN_PARAMETER = "access_token"
        /**
         * Applied to both connect and read of the configuration request.
         */
        private const val CONFIG_TIMEOUT_SEC = 10L
        /**
         * Milliseconds per hour, used to turn a zone offset into whole hours.
         */
        private const val MS_IN_HOUR = 3_600_000

        /**
         * Reads the remote configurations; the player's own client (RetrofitOkHttpClient) is
         * built afterwards with the timeouts the configuration names.
         */
        private val configClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(CONFIG_TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(CONFIG_TIMEOUT_SEC, TimeUnit.SECONDS)
                .build()
        }

        /**
         * True until the first player of the process is built.
         */
        private var isFirstStart = true
        /**
         * Process-wide: TeleportSDK.init runs at most once however many fragments use the
         * delivery.
         */
        private var teleportInitialized = false
    }
}
