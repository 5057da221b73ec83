package ru.valvoro.ctc_android_adsdk.adSettings

/**
 * The actions an overlay hands to the ad view it lies over.
 */
interface VastViewOverlayListener {
    fun onSkip()

    fun onClose()

    fun onGoto(context: VastViewGoToContext)

    /** Play after a pause. */
    fun onPlay()
}
