package ru.valvoro.ctc_android_adsdk.adSettings

/**
 * Told what the viewer does with a video ad and how its playback goes, for the app's statistics.
 */
interface VastViewOverlayTrackingListener {
    /** The ad was opened to full size (an MRAID expand). */
    fun onExpanded()

    /** The viewer went to the advertiser. */
    fun goTo()

    fun onBuffering(isBuffered: Boolean)

    fun onClose()

    fun onPlay()

    fun onSkip()

    /** The ad took a new size (an MRAID resize), in pixels of its container. */
    fun onSizeChanged(left: Double, top: Double, width: Double, height: Double)

    /** Whole seconds of the ad played. */
    fun onTimeUpdate(durationSec: Int)
}
