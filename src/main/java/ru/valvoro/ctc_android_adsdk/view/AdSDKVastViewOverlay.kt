/*
 * Draws the controls over the ad video, turning the player's state calls into shown, hidden and
 * focused views and sending user taps back out as listener events. The init block inflates the
 * layout into this view, wires the buttons to the listener and gives each one a focus animation.
 * The state methods then toggle visibility and move focus, which starts that animation. When
 * playback resumes, focus goes to close, then skip, then the overlay itself.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import ru.valvoro.ctc_android_adsdk.R
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewGoToContext
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlayListener

/**
 * Класс наложения сверху видеоплеера
 * View-поверх видео, управляющее состоянием UI видео рекламы пользователем
 * Представлять собой XML-разметку в вашей иерархии UI.
 * Расширьте и переопределите API этого собственного apt-класса подготовить содержимое оверлея к своему образу бренда.
 */
open class AdSDKVastViewOverlay @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), VastViewOverlay {

    /**
     * The overlay is its own view, so the player attaches this instance directly.
     */
    override val view: View = this

    override fun setActionListener(listener: VastViewOverlayListener?) {
        this.listener = listener
    }

    override fun isLoading(isLoading: Boolean) {
        val bar = findViewById<ProgressBar>(R.id.progressBarV)
        setVisibleOrGone(bar, isLoading)
    }

    override fun canGoto(canGoto: Boolean) {
        val view = findViewById<TextView>(R.id.openAdV)
        setVisibleOrGone(view, canGoto)
        // A tap anywhere in the touch area counts as a fullscreen goto, unlike the Label context
        // used when the link text itself is tapped.
        if (canGoto) {
            findViewById<View>(R.id.touchArea)?.setOnClickListener {
                listener?.onGoto(VastViewGoToContext.Fullscreen)
                trackingListener?.trackGoTo()
            }
            // Moving focus to a newly shown control starts its focus animation and makes it the
            // first target for key navigation.
            findViewById<TextView>(R.id.openAdV).requestFocus()
        } else {
            // Removing the listener stops the touch area from reporting gotos while they are not
            // allowed.
            findViewById<View>(R.id.touchArea)?.setOnClickListener(null)
        }
    }

    override fun canSkip(canSkip: Boolean) {
        val view = findViewById<TextView>(R.id.skipAdV)
        setVisibleOrGone(view, canSkip)
        if (canSkip) {
            findViewById<TextView>(R.id.skipAdV).requestFocus()
        }
    }

    override fun canClose(canClose: Boolean) {
        val view = findViewById<ImageView>(R.id.closeAdV)
        setVisibleOrGone(view, canClose)
        if (canClose) {
            findViewById<ImageView>(R.id.closeAdV).requestFocus()
        }
    }

    override fun isInteractive(isInteractive: Boolean) {
        // Decides whether the overlay itself takes taps.
        isClickable = isInteractive
    }

    override fun isPlaying(isPlaying: Boolean) {
        if (isPlaying) {
            calculateFocus()
            // Clears the scale left by the focus animation before the button is hidden.
            findViewById<ImageView>(R.id.playButtonV).clearAnimation()
            val view = findViewById<ImageView>(R.id.playButtonV)
            setVisibleOrGone(view, false)
        } else {
            val view = findViewById<ImageView>(R.id.playButtonV)
            setVisibleOrGone(view, true)
            findViewById<ImageView>(R.id.playButtonV).requestFocus()
        }
    }

    override fun adTitleText(titleText: String?) {
        findViewById<TextView>(R.id.adTitleV).text = titleText
    }

    override fun adLinkText(linkText: String?) {
        findViewById<TextView>(R.id.openAdV).text = linkText
    }

    override fun updateCounter(current: Double, total: Double) {
        // Truncates toward zero: total 30.0 and current 12.6 give 17.4, shown as 17, and the
        // plural form is chosen for 17.
        val remainedTime = (total - current).toInt()
        val view = findViewById<TextView>(R.id.countdownTextV)
        view?.text = resources.getQuantityString(R.plurals.seconds, remainedTime, remainedTime)
    }


    override fun setTuneMenu(show: Boolean, token: String, advertiserInfo: String) {
        // Only a true value has an effect; false leaves the button's visibility and any earlier
        // dialog as they were.
        if (show) {
            findViewById<ImageView>(R.id.adTuneV).visibility = VISIBLE
            tuneDialog = AdTuneDialog(this.context, token, advertiserInfo)
        }
    }

    /** слушатель действий */
    private var listener: VastViewOverlayListener? = null

    private var trackingListener: OverlayTrackingListener? = null

    private var tuneDialog: AdTuneDialog? = null

    /**
     * Inflating with attach set to true makes the layout's views children of the overlay, so each
     * findViewById here and in the state methods depends on this running first.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.vast_overlay_v, this, true)
        findViewById<TextView>(R.id.skipAdV).setOnClickListener {
            listener?.onSkip()
        }
        findViewById<ImageView>(R.id.closeAdV).setOnClickListener {
            listener?.onClose()
        }
        findViewById<TextView>(R.id.openAdV).setOnClickListener {
            listener?.onGoto(VastViewGoToContext.Label)
        }

        findViewById<ImageView>(R.id.adTuneV).setOnClickListener {
            // A new dialog is built on each tap, and nothing opens until setTuneMenu has created
            // tuneDialog.
            tuneDialog?.build()?.show()
        }

        findViewById<ImageView>(R.id.playButtonV).setOnClickListener {
            listener?.onPlay()
        }
        setOnFocusAnimation(findViewById<TextView>(R.id.skipAdV))
        setOnFocusAnimation(findViewById<ImageView>(R.id.closeAdV))
        setOnFocusAnimation(findViewById(R.id.openAdV))
        setOnFocusAnimation(findViewById<ImageView>(R.id.adTuneV))
        setOnFocusAnimation(findViewById<ImageView>(R.id.playButtonV))
    }

    /**
     * Gaining focus plays scale_in and raises elevation to 12; losing it plays scale_out and drops
     * elevation to 0. fillAfter keeps each animation's final state after it ends, and the
     * elevation change is guarded because it needs API 21.
     */
    private fun setOnFocusAnimation(currentView: View) {
        currentView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val animateAlpha = AnimationUtils.loadAnimation(v.context, R.anim.scale_in)
                currentView.startAnimation(animateAlpha)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    currentView.elevation = 12f
                }
                animateAlpha.fillAfter = true
            } else {
                val animateAlpha = AnimationUtils.loadAnimation(v.context, R.anim.scale_out)
                currentView.startAnimation(animateAlpha)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    currentView.elevation = 0f
                }

                animateAlpha.fillAfter = true
            }
        }
    }

    /**
     * Picks the focus target by priority: the close button if visible, otherwise the skip button,
     * otherwise the overlay.
     */
    private fun calculateFocus() {
        if (findViewById<ImageView>(R.id.closeAdV).visibility == View.VISIBLE)
            findViewById<ImageView>(R.id.closeAdV).requestFocus()
        else if (findViewById<TextView>(R.id.skipAdV).visibility == View.VISIBLE)
            findViewById<TextView>(R.id.skipAdV).requestFocus()
        else
            requestFocus()

    }

}
