package ru.valvoro.ctc_android_adsdk.adSettings

import android.view.View

/**
 * The controls drawn over a video ad (skip, close, link, countdown). The SDK has its own
 * (AdSDKVastViewOverlay); an app gives its own through VastSettings.vastViewOverlayProducer. The ad
 * view attaches [view] over the player and drives it through these calls.
 */
interface VastViewOverlay {
    val view: View?

    fun setActionListener(listener: VastViewOverlayListener?)

    fun isLoading(isLoading: Boolean)

    fun canGoto(canGoto: Boolean)

    fun canSkip(canSkip: Boolean)

    fun canClose(canClose: Boolean)

    fun isInteractive(isInteractive: Boolean)

    fun isPlaying(isPlaying: Boolean)

    fun adTitleText(titleText: String?)

    fun adLinkText(linkText: String?)

    /** Seconds played and the ad's full length. */
    fun updateCounter(current: Double, total: Double)

    fun setTuneMenu(show: Boolean, token: String, advertiserInfo: String)
}
