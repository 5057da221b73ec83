/*
 * Sits between a VideoPanel and a VideoPlayer and keeps the two in step. The init block registers
 * one listener on each side: panel actions go to the external Callbacks and become player state
 * changes, and player events update the panel and are forwarded to those Callbacks. The playback
 * position and autoplay flag stored by start() are read only when the player reports onPrepared. A
 * single coroutine on the main dispatcher auto-hides the panel, and mSeekInProgress stops it from
 * hiding while a seek runs. stop() unhooks the player listener, sets the player to STOPPED,
 * releases the panel and cancels the hide timer.
 */
package ru.welsavia.channelone.tv1player.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.PlaybackPosition
import kotlin.coroutines.CoroutineContext

/**
 * Acts as its own CoroutineScope, so the hide timers launched in startPanelTimer are children of
 * job and run on the main thread.
 */
class VideoPanelPresenter(private val mVideoPanel: VideoPanel, private val mVideoPlayer: VideoPlayer) : CoroutineScope {

    companion object {
        private const val DELAY_TO_HIDE_VIDEO_PANEL = 1000L
        private const val TAG = "VideoPanelPresenter"
    }

    /**
     * A SupervisorJob keeps a failed child coroutine from cancelling the scope, so later timers
     * can still be launched.
     */
    private val job = SupervisorJob()

    /**
     * An empty position means onPrepared does no seek and playback begins wherever the player
     * starts.
     */
    private var mPlaybackPosition = PlaybackPosition.getEmptyPlaybackPosition()
    /**
     * Read in onPrepared to choose between STARTED and PAUSED for content that is not an advert.
     */
    private var mAutoPlayback = true
    /**
     * Null until start() runs, and player events that arrive before then are forwarded nowhere.
     * After setCallbacks it is never null.
     */
    private var mCallbacks: Callbacks? = null

    // During seek we should keep panel visible
    private var mSeekInProgress = false
    /**
     * At most one pending hide job is tracked, because startPanelTimer cancels the previous one
     * before launching another.
     */
    private var mHidePanelTimer: Job? = null

    private val emptyCallbacksListener = object : Callbacks {
        override fun updateSkipTime(currentMillis: Int, fullTime: Int) {
        }

        override fun onPlayClick() {
        }

        override fun onPauseClick() {
        }

        override fun onStopClick() {
        }

        override fun onQualityClick() {
        }

        override fun onSubtitlesClick() {
        }

        override fun showQualityControl() {
        }

        override fun onError(ex: Exception) {
        }

        override fun updateTime(currentMillis: Int, fullTime: Int) {
        }

        override fun onTimeLineChanged(timestamp: Long) {
        }

        override fun updateBufferingInfo(percent: Int) {
        }

        override fun updateMuteState(mute: Boolean) {
        }

        override fun onMute(mute: Boolean) {
        }

        override fun onInitBufferingStart() {
        }

        override fun onInitBufferingEnd() {
        }

        override fun onStart() {
        }

        override fun onPauseAfterStart() {
        }

        override fun onStop() {
        }
    }

    init {
        mVideoPanel.setActionsListener(VideoPanelActionsListener())
        mVideoPlayer.setCallbacksListener(VideoPlayerListener(this))
    }


    /**
     * The position and flag take effect only if this runs before the player reports onPrepared.
     * Until then the defaults apply: an empty position and autoplay on.
     */
    fun start(playbackPosition: PlaybackPosition, autoPlayback: Boolean, listener: Callbacks?) {
        mPlaybackPosition = playbackPosition
        mAutoPlayback = autoPlayback
        setCallbacks(listener)
        mVideoPanel.show()
        mVideoPanel.showEmptyState()
    }

    /**
     * Must be called when user interact with playback completely.
     */
    fun stop() {
        // Unhooks the player listener before the STOPPED state change, so the presenter is
        // detached while the player stops. Note that the onStop and onError handlers both call
        // this method.
        mVideoPlayer.setCallbacksListener(null)
        mVideoPlayer.setState(VideoPlayer.State.STOPPED, mVideoPlayer.contentType)
        mVideoPanel.release()
        // Cancelling the timer keeps a pending hide() from touching the panel after it has been
        // released.
        stopPanelTimer()
    }

    /**
     * Обрабатывает паузу для плеера: ставит паузу
     */
    fun pause() {
        mVideoPlayer.setState(VideoPlayer.State.PAUSED, mVideoPlayer.contentType)
        // The panel stays visible while paused, which matches the player-side onPause handler.
        stopPanelTimer()
    }

    /**
     * Hides video panel and disables touches.
     */
    fun hide() {
        mVideoPanel.gone()
        mVideoPanel.disable()
        // Hiding mutes and show() restores the volume, so the two must stay paired.
        mVideoPlayer.muteVolume()
    }

    /**
     * Shows video panel and enables touches.
     */
    fun show() {
        mVideoPanel.enable()
        mVideoPanel.show()

        // The panel state mirrors the player state. In STARTED or PAUSED, active buffering shows
        // the loading view in place of the play or pause control.
        when (mVideoPlayer.currentState) {
            VideoPlayer.State.STARTED -> {
                if (mVideoPlayer.isBufferingActive)
                    mVideoPanel.showLoading()
                else
                    mVideoPanel.showPlayState()
            }
            VideoPlayer.State.PAUSED -> {
                if (mVideoPlayer.isBufferingActive)
                    mVideoPanel.showLoading()
                else
                    mVideoPanel.showPauseState()
            }
            VideoPlayer.State.STOPPED -> {
                mVideoPanel.showStopState()
            }
        }

        // The panel is hidden after 3 s in every player state, including PAUSED, unless a seek is
        // then in progress.
        startPanelTimer(3000L)

        mVideoPlayer.restoreVolume()

    }

    private fun setCallbacks(listener: Callbacks?) {
        mCallbacks = listener ?: emptyCallbacksListener
    }

    /**
     * An inner class, so it reads and changes the presenter's fields and timer directly.
     */
    inner class VideoPanelActionsListener : VideoPanel.Actions {

        /**
         * Records whether the panel was already showing when the touch began. A tap on a visible
         * panel hides it quickly, while a touch that reveals it keeps it up longer.
         */
        private var startInteractionWithVisiblePanel = false

        override fun onPlayClick() {
            mCallbacks?.onPlayClick()
        }

        override fun onPauseClick() {
            mCallbacks?.onPauseClick()
            mVideoPlayer.setState(VideoPlayer.State.PAUSED, mVideoPlayer.contentType)
        }

        override fun onStopClick() {
            mCallbacks?.onStopClick()
            mVideoPlayer.setState(VideoPlayer.State.STOPPED, mVideoPlayer.contentType)
        }

        override fun onQualityClick() {
            mCallbacks?.onQualityClick()
            mCallbacks?.showQualityControl()
        }

        override fun onSubtitlesClick() {
            mCallbacks?.onSubtitlesClick()
            mVideoPlayer.selectNextSubtitle()
        }

        override fun onStartInteractionWithPanel() {
            // Captured before any state change so that onStopInteractionWithPanel judges
            // visibility as it was at the start of the touch.
            startInteractionWithVisiblePanel = mVideoPanel.isVisible()
            stopPanelTimer()

            // The timer is already cancelled here, so while a seek runs the panel shows the seek
            // state and stays up.
            if (mSeekInProgress) {
                mVideoPanel.showSeekState()
            } else {
                when (mVideoPlayer.currentState) {
                    VideoPlayer.State.STARTED -> {
                        if (!mVideoPlayer.isBufferingActive) {
                            mVideoPanel.showPlayState()
                        }
                    }
                    VideoPlayer.State.PAUSED -> {
                        if (!mVideoPlayer.isBufferingActive) {
                            mVideoPanel.showPauseState()
                        }
                    }
                    VideoPlayer.State.STOPPED -> {
                        mVideoPanel.showStopState()
                    }
                }
            }
        }

        /**
         * Example in STARTED with no buffering: a tap on a visible panel restarts a 1000 ms timer,
         * so the panel hides 1 s later. A drag, or a tap on a hidden panel, shows the play state
         * and arms 3000 ms. Any other state restarts no timer, so the panel stays until something
         * else arms one.
         */
        override fun onStopInteractionWithPanel(click: Boolean) {
            if (mSeekInProgress) {
                mVideoPanel.showSeekState()
            } else {
                // Если видео в состоянии started и воспроизведение не сбуферизированно
                if (mVideoPlayer.currentState == VideoPlayer.State.STARTED && !mVideoPlayer.isBufferingActive) {
                    // Если взаимодействие было кликом по уже видимой панели
                    if (startInteractionWithVisiblePanel && click) {
                        startPanelTimer(1000L)
                    } else {
                        mVideoPanel.showPlayState()
                        startPanelTimer(3000L)
                    }
                }

            }
        }

        override fun onContinueInteractionWithPanel() {
            // Ongoing interaction pushes the hide back by 3 s only while the panel is on screen.
            if (mVideoPanel.isVisible()) startPanelTimer(3000L)
        }
    }

    /**
     * A nested class rather than an inner one, so it holds the presenter explicitly and reaches
     * its private members through that reference.
     */
    private class VideoPlayerListener(val videoPanelPresenter: VideoPanelPresenter) : PlayerCallbacks {
        override fun onPreparing() {
            Loggi.d(TAG, "onPreparing()")
            videoPanelPresenter.mVideoPanel.showLoading()
            videoPanelPresenter.mCallbacks?.onInitBufferingStart()
        }

        /**
         * Order matters here. Loading is hidden and any saved position is sought first. Adverts
         * then return early, so they keep their own playback and skip the autoplay and pause
         * logic.
         */
        override fun onPrepared() {
            Loggi.d(TAG, "onPrepared()")
            videoPanelPresenter.mVideoPanel.hideLoading()
            videoPanelPresenter.mCallbacks?.onInitBufferingEnd()
            // Seek to desired playback position
            if (!videoPanelPresenter.mPlaybackPosition.isEmpty) {
                videoPanelPresenter.mVideoPlayer.seekTo(videoPanelPresenter.mPlaybackPosition)
            }

            // If we are playing advert , then we should not stop advert , but after we need to return playing of video
            if (videoPanelPresenter.mVideoPlayer.contentType == VideoPlayer.ContentType.ADVERT) return

            if (videoPanelPresenter.mAutoPlayback) {
                videoPanelPresenter.mVideoPlayer.setState(VideoPlayer.State.STARTED, videoPanelPresenter.mVideoPlayer.contentType)
            } else {
                // Cancelling the timer keeps the panel visible while playback waits paused for the
                // user.
                videoPanelPresenter.stopPanelTimer()
                videoPanelPresenter.mVideoPlayer.setState(VideoPlayer.State.PAUSED, videoPanelPresenter.mVideoPlayer.contentType)
                videoPanelPresenter.mCallbacks?.onPauseAfterStart()
            }
        }

        override fun onStarted() {
            Loggi.d(TAG, "onStarted()")
            videoPanelPresenter.mVideoPanel.showPlayState()
            videoPanelPresenter.startPanelTimer(3000L)
            videoPanelPresenter.mCallbacks?.onStart()
        }

        override fun onResume() {
            Loggi.d(TAG, "play")
            videoPanelPresenter.mVideoPanel.showPlayState()
            videoPanelPresenter.startPanelTimer(3000L)
        }

        override fun onPause() {
            Loggi.d(TAG, "pause")
            videoPanelPresenter.mVideoPanel.showPauseState()
            videoPanelPresenter.stopPanelTimer()
        }

        override fun onStartSeek() {
            Loggi.d(TAG, "start seek")
            // With this flag set, a hide timer that fires does nothing, and the panel stays up
            // through the seek.
            videoPanelPresenter.mSeekInProgress = true
            videoPanelPresenter.mVideoPanel.showSeekState()
        }

        override fun onSeekComplete() {
            Loggi.d(TAG, "seek complete")
            videoPanelPresenter.mSeekInProgress = false

            // After a seek, STARTED re-arms the 3 s hide and PAUSED shows the pause control with
            // no timer. STOPPED changes nothing.
            if (videoPanelPresenter.mVideoPlayer.currentState == VideoPlayer.State.STARTED) {
                videoPanelPresenter.mVideoPanel.showPlayState()
                videoPanelPresenter.startPanelTimer(3000L)
            } else if (videoPanelPresenter.mVideoPlayer.currentState == VideoPlayer.State.PAUSED) {
                videoPanelPresenter.mVideoPanel.showPauseState()
            }
        }


        override fun onTimeLineChanged(timestamp: Long) {
            videoPanelPresenter.mCallbacks?.onTimeLineChanged(timestamp)
        }

        override fun onStop() {
            Loggi.d(TAG, "playback stoped")
            // stop() leaves mCallbacks set, so the listener still receives onStop afterwards.
            videoPanelPresenter.stop()
            videoPanelPresenter.mCallbacks?.onStop()
        }

        override fun onError(ex: Exception) {
            Loggi.d(TAG, "video player error")
            videoPanelPresenter.stop()
            videoPanelPresenter.mCallbacks?.onError(ex)
        }

        override fun updateTimeInfo(duration: Int, currentPosition: Int) {
            // Integer division gives whole seconds, for example 95500 ms becomes 95.
            Loggi.d(TAG, "updateTimeInfo() time info: ${currentPosition / 1000} / ${duration / 1000}")
            // The arguments reach the callback in the other order: current position first, then
            // duration.
            videoPanelPresenter.mCallbacks?.updateTime(currentPosition, duration)
        }

        override fun updateBufferingInfo(percent: Int) {
            Loggi.d(TAG, "updateBufferingInfo() buffer = $percent")
            videoPanelPresenter.mCallbacks?.updateBufferingInfo(percent)
            videoPanelPresenter.mVideoPanel.setBufferInfo(percent)
        }

        override fun onMute(mute: Boolean) {
            Loggi.d(TAG, "onMute() mute = $mute")
            videoPanelPresenter.mVideoPanel.showMuteState(mute)
            videoPanelPresenter.mCallbacks?.onMute(mute)
        }

        override fun onSubtitlesReceived(isReceived: Boolean) {
            Loggi.d(TAG, "onSubtitlesReceived()")
            videoPanelPresenter.mVideoPanel.hasSubtitles(isReceived)
        }

        override fun onSubtitlesChanged(subtitles: Subtitle?) {
            Loggi.d(TAG, "onSubtitlesChanged() to subtitles$subtitles")
            videoPanelPresenter.mVideoPanel.setSubtitle(subtitles)
        }
    }

    /**
     * Only the latest call counts. For example, startPanelTimer(3000) followed 2 s later by
     * startPanelTimer(1000) hides the panel at the 3 s mark. A timer that fires during a seek is
     * not re-armed, and onSeekComplete in STARTED arms a new one.
     */
    private fun startPanelTimer(delayTime: Long) {
        mHidePanelTimer?.cancel()
        mHidePanelTimer = launch(Dispatchers.Main) {
            delay(delayTime)
            if (!mSeekInProgress) {
                hide()
            }
        }
    }

    private fun stopPanelTimer() {
        mHidePanelTimer?.cancel()
    }

    /**
     * A getter that combines the main dispatcher with job each time it is read.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * The contract the host implements. The presenter forwards panel clicks and player events
     * here; most of them are invoked through null-safe calls on mCallbacks.
     */
    interface Callbacks {

        fun updateSkipTime(currentMillis: Int, fullTime: Int)

        fun onPlayClick()

        fun onPauseClick()

        fun onStopClick()

        fun onQualityClick()

        fun onSubtitlesClick()

        fun showQualityControl()

        fun onError(ex: Exception)

        fun updateTime(currentMillis: Int, fullTime: Int)

        fun onTimeLineChanged(timestamp: Long)

        fun updateBufferingInfo(percent: Int)

        fun updateMuteState(mute: Boolean)

        fun onMute(mute: Boolean)

        fun onInitBufferingStart()

        fun onInitBufferingEnd()

        fun onStart()

        fun onPauseAfterStart()

        fun onStop()
    }
}
