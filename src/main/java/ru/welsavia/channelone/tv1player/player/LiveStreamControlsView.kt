/*
 * Shows live-stream controls and forwards what the viewer does. After the bar is built or
 * inflated, the views are looked up by id. All clicks and touch interactions go to the current
 * actions listener. show, hide and gone are passed on to the toolbar listener. The player drives
 * the panel by switching views between play, pause, seek, stop and empty states; release()
 * detaches both listeners while the views stay in place.
 */
package ru.welsavia.channelone.tv1player.player

import ag.a24h.R
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.widget.ValvoroPlayerToolbarListener

/**
 * The control panel drawn over a live stream. It builds its own bar (play, pause, title,
 * quality, subtitles) unless the host gives a layout of its own, which must then hold views with
 * the same ids (play_button, pause_button, program_title, qualityButton, subtitlesButton).
 */
@SuppressLint("ViewConstructor")
class LiveStreamControlsView(context: Context, customControlsResId: Int) : FrameLayout(context), VideoPanel {

    /**
     * Both listeners start as empty implementations, so no null checks are needed. The click
     * lambdas read this field when a click happens, so setActionsListener takes effect without
     * rebinding any button.
     */
    private var actions: VideoPanel.Actions = VideoPanel.emptyActionsListener
    private var toolbar: ValvoroPlayerToolbarListener = VideoPanel.emptyVitirnaToolbarListener
    /**
     * While false, dispatchTouchEvent returns false at once, so neither the buttons nor the
     * actions listener see touches.
     */
    private var touchEnabled = true
    /**
     * Uptime of the last ACTION_DOWN, in ms; dispatchTouchEvent compares the release time with it
     * to tell a click from a longer touch.
     */
    private var touchDownTime = 0L

    /**
     * Nullable because a custom layout may lack an id, in which case findViewById gives null;
     * every use goes through a safe call.
     */
    private val playButton: View?
    private val pauseButton: View?
    private val titleView: TextView?
    private val qualityButton: View?
    private val subtitlesButton: View?
    private val previousButton: View?
    private val nextButton: View?
    private val bufferBar: ProgressBar?
    private val loadingView = ProgressBar(context)
    private val logoView = ImageView(context)

    init {
        // With a custom layout, previous, next and the buffer bar are null, so their show/hide
        // methods, setBufferInfo and isTvPlayer do nothing.
        if (customControlsResId != 0) {
            LayoutInflater.from(context).inflate(customControlsResId, this, true)
            previousButton = null
            nextButton = null
            bufferBar = null
        } else {
            val bar = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // Previous and next get NO_ID, so findViewById never finds them; they are reached only
            // through their fields.
            previousButton = mediaButton(android.R.drawable.ic_media_previous, View.NO_ID)
            bar.addView(previousButton)
            bar.addView(mediaButton(android.R.drawable.ic_media_play, R.id.play_button))
            bar.addView(mediaButton(android.R.drawable.ic_media_pause, R.id.pause_button))
            nextButton = mediaButton(android.R.drawable.ic_media_next, View.NO_ID)
            bar.addView(nextButton)
            bar.addView(TextView(context).apply {
                id = R.id.program_title
                setTextColor(Color.WHITE)
                isSingleLine = true
            }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            bar.addView(mediaButton(android.R.drawable.ic_menu_manage, R.id.qualityButton))
            bar.addView(TextView(context).apply {
                id = R.id.subtitlesButton
                text = SUBTITLES_LABEL
                setTextColor(Color.WHITE)
                setPadding(PADDING, PADDING, PADDING, PADDING)
                isClickable = true
            })
            // A max of 100 matches the percentage that setBufferInfo clamps to.
            bufferBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }

            val bottom = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(bufferBar, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(bar, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
            addView(bottom, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            // Hidden until the player calls showPreviousButton or showNextButton.
            previousButton.visibility = View.GONE
            nextButton.visibility = View.GONE
        }
        // These lookups run after either branch. In the built bar they find the views created
        // above with the same ids.
        playButton = findViewById(R.id.play_button)
        pauseButton = findViewById(R.id.pause_button)
        titleView = findViewById(R.id.program_title)
        qualityButton = findViewById(R.id.qualityButton)
        subtitlesButton = findViewById(R.id.subtitlesButton)

        // The spinner and the logo are added after the bar or the inflated layout, so they are
        // drawn above it.
        addView(loadingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        loadingView.visibility = View.GONE
        // The application icon becomes the logo when one is set; with icon 0 the logo view stays
        // empty.
        context.applicationInfo?.icon?.takeIf { it != 0 }?.let { logoView.setImageResource(it) }
        addView(logoView, LayoutParams(LOGO_SIZE, LOGO_SIZE, Gravity.TOP or Gravity.END))

        playButton?.setOnClickListener { actions.onPlayClick() }
        pauseButton?.setOnClickListener { actions.onPauseClick() }
        qualityButton?.setOnClickListener { actions.onQualityClick() }
        subtitlesButton?.setOnClickListener { actions.onSubtitlesClick() }
        // Hidden until hasSubtitles(true) is called.
        subtitlesButton?.visibility = View.GONE
        // The panel starts with neither play nor pause shown and an empty buffer bar.
        showEmptyState()
    }

    fun setLogoVisible(isVisible: Boolean) {
        logoView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setTitle(title: String) {
        titleView?.text = title
    }

    override fun hasSubtitles(isSubtitlesAvailable: Boolean) {
        subtitlesButton?.visibility = if (isSubtitlesAvailable) View.VISIBLE else View.GONE
    }

    override fun show() {
        visibility = View.VISIBLE
        toolbar.show()
    }

    /**
     * INVISIBLE keeps the panel's layout space, while gone() gives it up; both hide the toolbar.
     */
    override fun hide() {
        visibility = View.INVISIBLE
        toolbar.hide()
    }

    override fun gone() {
        visibility = View.GONE
        toolbar.hide()
    }

    override fun isVisible(): Boolean = visibility == View.VISIBLE

    override fun enable() {
        touchEnabled = true
    }

    override fun disable() {
        touchEnabled = false
    }

    /**
     * A TV panel is driven by the remote: it has no seek bar, so the buffer bar goes too.
     */
    override fun isTvPlayer(isTvSeeking: Boolean) {
        bufferBar?.visibility = if (isTvSeeking) View.GONE else View.VISIBLE
    }

    override fun showPlayState() {
        playButton?.visibility = View.GONE
        pauseButton?.visibility = View.VISIBLE
    }

    override fun showPauseState() {
        playButton?.visibility = View.VISIBLE
        pauseButton?.visibility = View.GONE
    }

    override fun showSeekState() {
        playButton?.visibility = View.GONE
        pauseButton?.visibility = View.GONE
    }

    /**
     * Showing the play button lets the viewer start again, and any loading spinner is cleared.
     */
    override fun showStopState() {
        showPauseState()
        hideLoading()
    }

    override fun showPreviousButton() {
        previousButton?.visibility = View.VISIBLE
    }

    override fun hidePreviousButton() {
        previousButton?.visibility = View.GONE
    }

    override fun showNextButton() {
        nextButton?.visibility = View.VISIBLE
    }

    override fun hideNextButton() {
        nextButton?.visibility = View.GONE
    }

    override fun setBufferInfo(bufferedPercentage: Int) {
        // Out-of-range values are clamped: 120 shows as 100 and -5 as 0.
        bufferBar?.secondaryProgress = bufferedPercentage.coerceIn(0, 100)
    }

    override fun setToolbarControl(listener: ValvoroPlayerToolbarListener?) {
        toolbar = listener ?: VideoPanel.emptyVitirnaToolbarListener
    }

    override fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        loadingView.visibility = View.GONE
    }

    /**
     * Only the host's listeners are dropped; the views and their click handlers stay, now calling
     * the empty listener.
     */
    override fun release() {
        actions = VideoPanel.emptyActionsListener
        toolbar = VideoPanel.emptyVitirnaToolbarListener
    }

    override fun showEmptyState() {
        playButton?.visibility = View.GONE
        pauseButton?.visibility = View.GONE
        setBufferInfo(0)
    }

    override fun showMuteState(isInitial: Boolean) {
        // The panel has no volume control; the host shows the mute state itself.
    }

    override fun setSubtitle(subtitle: Subtitle?) {
        (subtitlesButton as? TextView)?.text = subtitle?.label ?: SUBTITLES_LABEL
    }

    override fun setActionsListener(actionsListener: VideoPanel.Actions?) {
        actions = actionsListener ?: VideoPanel.emptyActionsListener
    }

    /**
     * Touches are reported as one interaction (start, continue, stop) so the host can keep the
     * panel up while the viewer is touching it; a short touch counts as a click.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false consumes nothing, so the touch goes to views underneath and no
        // interaction is reported.
        if (!touchEnabled) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownTime = SystemClock.uptimeMillis()
                actions.onStartInteractionWithPanel()
            }
            MotionEvent.ACTION_MOVE -> actions.onContinueInteractionWithPanel()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                actions.onStopInteractionWithPanel(SystemClock.uptimeMillis() - touchDownTime < CLICK_TIME_MS)
        }
        // The event still reaches the children, so the buttons get their clicks.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * A transparent background replaces the default button background, so only the icon shows over
     * the video.
     */
    private fun mediaButton(icon: Int, viewId: Int): ImageButton = ImageButton(context).apply {
        id = viewId
        setImageResource(icon)
        setBackgroundColor(Color.TRANSPARENT)
    }

    private companion object {
        /**
         * PADDING and LOGO_SIZE go straight to setPadding and LayoutParams, so they are pixels,
         * not dp.
         */
        const val SUBTITLES_LABEL = "CC"
        const val PADDING = 16
        const val LOGO_SIZE = 96
        const val CLICK_TIME_MS = 300L
    }
}
