/*
 * Wraps one lazily built ExoPlayer for the stream. prepare loads an address, and setState then
 * drives play, pause and stop and emits the matching PlayerCallbacks. ExoPlayer's listener turns
 * its own events (ready, buffering, errors, tracks, sizes, seeks) into calls on the panel
 * callbacks and the internal listener fields. Subtitle and quality changes rewrite the track
 * selection parameters. Volume and mute are kept here so they survive a new prepare. A main-looper
 * handler reposts progress once a second while STARTED. release frees the ExoPlayer, and the next
 * prepare builds a new one.
 */
package ru.welsavia.channelone.tv1player.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.video.VideoSize
import java.util.Date
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.entities.PlayerError
import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.player.model.LoadControlsProperties
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.PlaybackPosition

/**
 * The stream player: one ExoPlayer, driven through setState, reporting to the control panel
 * (PlayerCallbacks) and to the host's listeners. Ads are not played here; while an ad runs the
 * stream is paused with contentType ADVERT. Must be used on the main thread.
 */
class VideoPlayer(private val context: Context, private val userAgent: String) {

    /**
     * Player states. Not a sealed class: callers compare against the objects and may ignore
     * PREPARING.
     */
    abstract class State private constructor() {
        /**
         * Only reports onPreparing; the ExoPlayer itself is untouched.
         */
        object PREPARING : State()
        object STARTED : State()
        object PAUSED : State()
        object STOPPED : State()

        override fun toString(): String = javaClass.simpleName
    }

    /**
     * What the stream player shows: the stream, nothing of its own while an ad plays, or the
     * replacement of restricted or geo-blocked content.
     */
    enum class ContentType {
        MAIN,
        ADVERT,
        RESTRICTION,
        GEO_BLOCKED
    }

    enum class ErrorCode(val errorId: Int) {
        /** the remote configuration could not be read or has no stream */
        REMOTE_CONFIG(1),
        /** the stream failed while playing */
        PLAYBACK(2)
    }

    fun interface OnVideoResolutionChangedListener {
        fun onVideoResolutionChanged(width: Int, height: Int)
    }

    fun interface OnErrorListener {
        fun onError(error: PlayerError)
    }

    fun interface OnMetadataChangeListener {
        fun onMetadataChanged(metadata: Metadata)
    }

    fun interface OnSubtitlesAvailableListener {
        fun onSubtitlesAvailable(subtitles: List<Subtitle>)
    }

    /**
     * Written only by setState and release, so it can differ from ExoPlayer's own state after
     * errors or the end of the stream.
     */
    var currentState: State = State.STOPPED
        private set
    var contentType: ContentType = ContentType.MAIN
        private set
    var isBufferingActive: Boolean = false
        private set
    var isSeekInProgress: Boolean = false
        private set

    /**
     * The address being played; empty before the first prepare.
     */
    var streamUrl: String = ""
        private set
    var quality: Quality = Quality.Auto
        private set

    /**
     * Host-facing listeners set from within the module; each may be null, and events are then
     * dropped.
     */
    internal var onErrorListener: OnErrorListener? = null
    internal var onMetadataChangeListener: OnMetadataChangeListener? = null
    internal var onSubtitlesAvailableListener: OnSubtitlesAvailableListener? = null
    /**
     * Invoked only when the buffering flag actually changes (see setBuffering).
     */
    internal var onBufferingChanged: ((Boolean) -> Unit)? = null
    internal var onEnded: (() -> Unit)? = null

    /**
     * Told of every resolution change, besides the listener the player api sets.
     */
    internal var resolutionObserver: OnVideoResolutionChangedListener? = null

    private var exoPlayer: ExoPlayer? = null
    private var playerView: StyledPlayerView? = null
    private var callbacks: PlayerCallbacks? = null
    private var resolutionListener: OnVideoResolutionChangedListener? = null
    /**
     * Reset by each prepare, so onPrepared fires once for the first STATE_READY of each loaded
     * address.
     */
    private var prepared = false
    /**
     * The level restored on unmute; always within 0..1.
     */
    private var volume = 1f
    private var muted = false
    /**
     * The last non-zero video size; 0×0 until the first one is reported.
     */
    private var width = 0
    private var height = 0
    private var subtitles: List<Subtitle> = emptyList()
    private var currentSubtitle: Subtitle? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every PROGRESS_INTERVAL_MS. It is started by STARTED and removed by PAUSED,
     * STOPPED and release, and it stops by itself once the ExoPlayer is gone.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            val player = exoPlayer ?: return
            callbacks?.updateTimeInfo(safeInt(player.duration), safeInt(player.currentPosition))
            callbacks?.updateBufferingInfo(player.bufferedPercentage)
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Buffering, ready and ended each update the buffering flag, and setBuffering
                // drops repeats.
                Player.STATE_BUFFERING -> setBuffering(true)
                Player.STATE_READY -> {
                    setBuffering(false)
                    if (!prepared) {
                        prepared = true
                        callbacks?.onPrepared()
                    }
                }
                Player.STATE_ENDED -> {
                    setBuffering(false)
                    onEnded?.invoke()
                }
                else -> Unit
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Loggi.w("Playback error ${error.errorCodeName}: ${error.message}")
            setBuffering(false)
            // The panel (and through it the host's listener) hears first, so the host has the
            // message when its error listener reports the failure.
            callbacks?.onError(error)
            // The host-facing error carries ExoPlayer's numeric code and falls back to the code's
            // name when there is no message.
            onErrorListener?.onError(PlayerError(error.errorCode, error.message ?: error.errorCodeName))
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // A zero dimension means the size is unknown, so it is neither stored nor reported.
            if (videoSize.width == 0 || videoSize.height == 0) return
            width = videoSize.width
            height = videoSize.height
            resolutionListener?.onVideoResolutionChanged(width, height)
            resolutionObserver?.onVideoResolutionChanged(width, height)
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Builds one Subtitle per supported text track. The label falls back to the language,
            // then to an empty string.
            val found = textTracks(tracks).map { (group, index) ->
                val format = group.getTrackFormat(index)
                Subtitle(format.id, format.label ?: format.language ?: "", format.language)
            }
            // Reported only when the list differs from the previous one by equals, so repeated
            // track events with the same tracks stay silent.
            if (found != subtitles) {
                subtitles = found
                callbacks?.onSubtitlesReceived(found.isNotEmpty())
                onSubtitlesAvailableListener?.onSubtitlesAvailable(found)
            }
        }

        override fun onMetadata(metadata: Metadata) {
            onMetadataChangeListener?.onMetadataChanged(metadata)
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // 0 stands in for an unknown duration.
            callbacks?.onTimeLineChanged(exoPlayer?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Only seeks started through seekTo complete the seek state; other discontinuities are
            // ignored.
            if (reason == Player.DISCONTINUITY_REASON_SEEK && isSeekInProgress) {
                isSeekInProgress = false
                callbacks?.onSeekComplete()
            }
        }
    }

    fun setCallbacksListener(listener: PlayerCallbacks?) {
        callbacks = listener
    }

    fun onVideoResolutionChangedListener(listener: OnVideoResolutionChangedListener) {
        resolutionListener = listener
    }

    fun setPlayerView(view: StyledPlayerView) {
        // The old view is detached first so that it does not keep rendering this player.
        playerView?.player = null
        playerView = view
        view.player = exoPlayer
    }

    /**
     * Loads an address; the ExoPlayer is built at the first call with the given buffer sizes and
     * initial bitrate estimate (bit/s, 0 for the default).
     */
    fun prepare(
        url: String,
        drmInfo: DrmInfo?,
        mimeType: String?,
        loadControls: LoadControlsProperties?,
        initialBitrate: Long,
        playWhenReady: Boolean
    ) {
        // The ExoPlayer is built once, so loadControls and initialBitrate take effect only on the
        // first call; later calls reuse it.
        val player = exoPlayer ?: buildPlayer(loadControls, initialBitrate).also {
            exoPlayer = it
            playerView?.player = it
        }
        val item = MediaItem.Builder().setUri(Uri.parse(url))
        if (!mimeType.isNullOrBlank()) item.setMimeType(mimeType)
        // Widevine DRM is configured only when a licence address is present.
        if (drmInfo != null && drmInfo.licenseUrl.isNotBlank()) {
            item.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(drmInfo.licenseUrl)
                    .setLicenseRequestHeaders(drmInfo.licenseHeaders)
                    .build()
            )
        }
        streamUrl = url
        prepared = false
        player.setMediaItem(item.build())
        player.prepare()
        player.playWhenReady = playWhenReady
        // Reapplies the stored volume to the fresh media, 0 while muted.
        player.volume = if (muted) 0f else volume
    }

    /**
     * Re-attaches the player to its view, which drops the last frame of the previous content.
     */
    fun resetDisplay() {
        playerView?.let { view ->
            view.player = null
            view.player = exoPlayer
        }
    }

    fun setState(state: State, contentType: ContentType) {
        // The content type is stored before any callback runs, so callbacks that read it (such as
        // the fragment's streamResumed) see the new value.
        this.contentType = contentType
        val previous = currentState
        currentState = state
        when (state) {
            State.PREPARING -> callbacks?.onPreparing()
            State.STARTED -> {
                exoPlayer?.play()
                startProgressUpdates()
                // Coming from PAUSED counts as a resume; any other previous state counts as a
                // start.
                if (previous == State.PAUSED) callbacks?.onResume() else callbacks?.onStarted()
            }
            State.PAUSED -> {
                exoPlayer?.pause()
                stopProgressUpdates()
                callbacks?.onPause()
            }
            State.STOPPED -> {
                exoPlayer?.stop()
                stopProgressUpdates()
                // Stopping twice reports onStop only once.
                if (previous != State.STOPPED) callbacks?.onStop()
            }
        }
    }

    fun seekTo(position: PlaybackPosition) {
        // An empty position leaves playback where it is.
        if (!position.isEmpty) seekTo(position.positionMs)
    }

    fun seekTo(positionMs: Long) {
        // Without a built player nothing happens, and the panel hears no seek.
        val player = exoPlayer ?: return
        // Cleared in onPositionDiscontinuity when ExoPlayer reports the seek, which then triggers
        // onSeekComplete.
        isSeekInProgress = true
        callbacks?.onStartSeek()
        player.seekTo(positionMs)
    }

    fun getDuration(): Long = exoPlayer?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L

    fun getCurrentWindowIndex(): Int = exoPlayer?.currentMediaItemIndex ?: 0

    /**
     * The wall-clock time of the frame being played: for live streams from the stream's clock,
     * otherwise now.
     */
    fun getCurrentTime(): Date {
        val player = exoPlayer ?: return Date()
        val timeline = player.currentTimeline
        if (!timeline.isEmpty) {
            val window = timeline.getWindow(player.currentMediaItemIndex, Timeline.Window())
            if (window.windowStartTimeMs != C.TIME_UNSET) {
                // For a window that starts at time T, a position of 90 000 ms gives T + 90 s.
                return Date(window.windowStartTimeMs + player.currentPosition)
            }
        }
        return Date()
    }

    /**
     * Bitrate of the video rendition being played, bit/s; 0 while unknown.
     */
    fun getBitrate(): Int = exoPlayer?.videoFormat?.bitrate?.takeIf { it != Format.NO_VALUE } ?: 0

    fun getResolution(): Pair<Int, Int> = Pair(width, height)

    fun setVolume(volume: Float) {
        // Values outside 0..1 are clamped, so 1.5 becomes 1. While muted the value is only stored
        // and is applied on unmute.
        this.volume = volume.coerceIn(0f, 1f)
        if (!muted) exoPlayer?.volume = this.volume
    }

    fun getVolume(): Float = if (muted) 0f else volume

    fun isMuted(): Boolean = muted

    fun muteVolume() {
        // Repeated calls are no-ops, so onMute fires only on an actual change.
        if (muted) return
        muted = true
        exoPlayer?.volume = 0f
        callbacks?.onMute(true)
    }

    fun restoreVolume() {
        if (!muted) return
        muted = false
        exoPlayer?.volume = volume
        callbacks?.onMute(false)
    }

    fun enableSubtitles(subtitle: Subtitle): Boolean {
        val player = exoPlayer ?: return false
        // Matches by the format id the track had when it was listed. Returns false, changing
        // nothing, when no player exists or no current track has that id.
        val track = textTracks(player.currentTracks).firstOrNull { (group, index) ->
            group.getTrackFormat(index).id == subtitle.id
        } ?: return false
        // Enables the text type in case disableSubtitles turned it off, then pins the chosen
        // track.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(track.first.mediaTrackGroup, track.second))
            .build()
        currentSubtitle = subtitle
        callbacks?.onSubtitlesChanged(subtitle)
        return true
    }

    fun disableSubtitles(): Boolean {
        val player = exoPlayer ?: return false
        // Removes any pinned text track and disables text rendering.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        currentSubtitle = null
        callbacks?.onSubtitlesChanged(null)
        return true
    }

    /**
     * Steps through the subtitle tracks; after the last one subtitles are switched off.
     */
    fun selectNextSubtitle() {
        if (subtitles.isEmpty()) return
        // indexOf returns −1 for no current subtitle, giving the first track. With two tracks,
        // from the second, getOrNull(2) is null and subtitles turn off; the next call starts over
        // at the first.
        val next = subtitles.getOrNull(subtitles.indexOf(currentSubtitle) + 1)
        if (next == null) disableSubtitles() else enableSubtitles(next)
    }

    fun setQuality(quality: Quality): Boolean {
        val player = exoPlayer ?: return false
        // Starts from a clean video selection, so a previous level's override or forcing flag does
        // not carry over.
        val builder = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setForceLowestBitrate(false)
            .setForceHighestSupportedBitrate(false)
        when (quality) {
            Quality.Low -> builder.setForceLowestBitrate(true)
            Quality.High -> builder.setForceHighestSupportedBitrate(true)
            Quality.Middle -> {
                // The middle rendition by bitrate of the first video group.
                val group = player.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO }
                    ?: return false
                // With supported bitrates sorted into four entries, size / 2 = 2 picks the third
                // lowest; with three it picks the middle one.
                val indices = (0 until group.length)
                    .filter { group.isTrackSupported(it) }
                    .sortedBy { group.getTrackFormat(it).bitrate }
                // Returning false here leaves the previous selection and the quality field
                // unchanged.
                if (indices.isEmpty()) return false
                builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, indices[indices.size / 2]))
            }
            else -> Unit
        }
        player.trackSelectionParameters = builder.build()
        this.quality = quality
        return true
    }

    fun release() {
        stopProgressUpdates()
        playerView?.player = null
        exoPlayer?.removeListener(playerListener)
        exoPlayer?.release()
        exoPlayer = null
        // Reset without a stop callback. The next prepare builds a new ExoPlayer.
        currentState = State.STOPPED
    }

    private fun buildPlayer(loadControls: LoadControlsProperties?, initialBitrate: Long): ExoPlayer {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
        val bandwidthMeter = DefaultBandwidthMeter.Builder(context).apply {
            // 0 or less keeps the bandwidth meter's default estimate.
            if (initialBitrate > 0) setInitialBitrateEstimate(initialBitrate)
        }.build()
        return ExoPlayer.Builder(context)
            .setLoadControl(buildLoadControl(loadControls))
            .setBandwidthMeter(bandwidthMeter)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory)))
            .build()
            .also { it.addListener(playerListener) }
    }

    /**
     * The configured sizes are used only when they are all set and consistent; otherwise
     * ExoPlayer's defaults apply.
     */
    private fun buildLoadControl(properties: LoadControlsProperties?): DefaultLoadControl {
        val builder = DefaultLoadControl.Builder()
        if (properties != null) {
            val min = properties.minBufferSec * 1000
            val max = properties.maxBufferSec * 1000
            val forPlayback = properties.bufferForPlaybackSec * 1000
            val afterRebuffer = properties.bufferForPlaybackAfterRebufferSec * 1000
            // Example: min 15, max 50, playback 2 and rebuffer 5 seconds give 15 000, 50 000, 2
            // 000 and 5 000 ms and are used. A max of 10 below a min of 15 falls back to all
            // defaults.
            if (forPlayback > 0 && afterRebuffer > 0 && min >= forPlayback && min >= afterRebuffer && max >= min) {
                builder.setBufferDurationsMs(min, max, forPlayback, afterRebuffer)
            }
        }
        return builder.build()
    }

    /**
     * Pairs each supported text track with its group, the form that track overrides need.
     */
    private fun textTracks(tracks: Tracks): List<Pair<Tracks.Group, Int>> =
        tracks.groups
            .filter { it.type == C.TRACK_TYPE_TEXT }
            .flatMap { group -> (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it } }

    private fun setBuffering(buffering: Boolean) {
        if (isBufferingActive == buffering) return
        isBufferingActive = buffering
        onBufferingChanged?.invoke(buffering)
    }

    private fun startProgressUpdates() {
        handler.removeCallbacks(progressUpdater)
        handler.post(progressUpdater)
    }

    private fun stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater)
    }

    /**
     * An unset or negative time gives 0, and values above Int.MAX_VALUE are clamped; for example 3
     * 000 000 000 ms becomes 2 147 483 647.
     */
    private fun safeInt(value: Long): Int =
        if (value == C.TIME_UNSET || value < 0) 0 else value.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    private companion object {
        const val PROGRESS_INTERVAL_MS = 1000L
    }
}
