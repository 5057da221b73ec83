package ru.valvoro.ctc_android_adsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import java.util.concurrent.CopyOnWriteArrayList
import ru.valvoro.ctc_android_adsdk.cache.VideoPreLoadingService
import ru.valvoro.ctc_android_adsdk.view.PointHandler

/**
 * The video layer of an ad: an ExoPlayer drawing on a SurfaceView (or a TextureView when software
 * rendering is asked for). It tells its delegate about state, time and bitrate, and runs
 * [pointsHandlers] on every time update while it plays. All calls are made on the main thread.
 */
class PlayerLayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Run with the seconds played on each time update; cleared when the player is released.
     */
    val pointsHandlers: MutableList<PointHandler> = CopyOnWriteArrayList()

    private var delegate: PlayerLayerViewDelegate? = null
    private var player: ExoPlayer? = null
    private var surface: View? = null
    private var isReadyTold = false
    private var isBuffering = false
    private var bitrate = 0.0
    private val handler = Handler(Looper.getMainLooper())

    /** Seconds played of the current video. */
    val currentTime: Double
        get() = (player?.currentPosition ?: 0L) / 1000.0

    /** The current video's length in seconds, 0 while unknown. */
    val totalTime: Double
        get() = player?.duration?.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 } ?: 0.0

    private val ticker = object : Runnable {
        override fun run() {
            val player = player ?: return
            val current = currentTime
            val total = totalTime
            delegate?.playerPlayTimeDidChange(this@PlayerLayerView, current, total)
            delegate?.playerLoadedTimeDidChange(this@PlayerLayerView, player.bufferedPosition / 1000.0, total)
            for (pointHandler in pointsHandlers) {
                pointHandler.onTime(current)
            }
            if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) {
                handler.postDelayed(this, TICK_MS)
            }
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> tell(PlayerState.Idle)
                Player.STATE_BUFFERING -> {
                    isBuffering = true
                    tell(PlayerState.Buffering)
                }
                Player.STATE_READY -> {
                    if (!isReadyTold) {
                        isReadyTold = true
                        tell(PlayerState.ReadyToPlay)
                    }
                    if (isBuffering) {
                        isBuffering = false
                        tell(PlayerState.BufferFinished)
                    }
                }
                Player.STATE_ENDED -> {
                    // the last time update, so handlers at the very end still run
                    ticker.run()
                    tell(PlayerState.PlayedToTheEnd)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            delegate?.playerIsPlaying(this@PlayerLayerView, isPlaying)
        }

        override fun onPlayerError(error: PlaybackException) {
            tell(PlayerState.Error)
        }
    }

    private val analyticsListener = object : AnalyticsListener {
        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            val newBitrate = format.bitrate.takeIf { it != Format.NO_VALUE }?.toDouble() ?: return
            if (newBitrate != bitrate) {
                val oldBitrate = bitrate
                bitrate = newBitrate
                delegate?.playerBitrateChanged(this@PlayerLayerView, oldBitrate, newBitrate)
            }
        }
    }

    fun setListener(listener: PlayerLayerViewDelegate?) {
        delegate = listener
    }

    /**
     * Loads the video at [url] through the preloading service's cache, ready to play from the
     * start. A video set before is dropped; the points handlers stay.
     */
    fun prepareCacheUrl(url: String, isSoftwareRender: Boolean, preLoadingService: VideoPreLoadingService) {
        stopPlayer()
        val exoPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(preLoadingService.dataSourceFactory))
            .build()
        val view: View = if (isSoftwareRender) {
            TextureView(context).also { exoPlayer.setVideoTextureView(it) }
        } else {
            SurfaceView(context).also { exoPlayer.setVideoSurfaceView(it) }
        }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surface = view
        exoPlayer.addListener(playerListener)
        exoPlayer.addAnalyticsListener(analyticsListener)
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        player = exoPlayer
    }

    fun seek(seconds: Double) {
        player?.seekTo((seconds * 1000).toLong())
    }

    fun play() {
        val player = player ?: return
        player.playWhenReady = true
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    fun pause() {
        player?.playWhenReady = false
        handler.removeCallbacks(ticker)
    }

    /**
     * True while the video is meant to play, also while it waits for data.
     */
    fun isPlaying(): Boolean = player?.playWhenReady == true

    /**
     * Frees the player and its surface and forgets the points handlers.
     */
    fun releasePlayer() {
        stopPlayer()
        pointsHandlers.clear()
    }

    private fun stopPlayer() {
        handler.removeCallbacks(ticker)
        player?.let {
            it.removeListener(playerListener)
            it.removeAnalyticsListener(analyticsListener)
            it.release()
        }
        player = null
        surface?.let { removeView(it) }
        surface = null
        isReadyTold = false
        isBuffering = false
        bitrate = 0.0
    }

    private fun tell(state: PlayerState) {
        delegate?.playerStateDidChanged(this, state)
    }

    private companion object {
        const val TICK_MS = 250L
    }
}
