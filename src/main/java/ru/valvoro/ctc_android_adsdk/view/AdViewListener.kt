package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.interfaces.AdView

/**
 * Told how an ad view's playback goes. Every call does nothing unless overridden, so a listener
 * takes only the events it needs.
 */
interface AdViewListener {
    fun onAdStart(view: AdView) {}

    fun onAdFirstQuartile(view: AdView) {}

    fun onAdMidpoint(view: AdView) {}

    fun onAdThirdQuartile(view: AdView) {}

    /** The ad played to its end, or was skipped or closed. */
    fun onAdFinished(view: AdView) {}

    fun onAdError(view: AdView) {}
}
