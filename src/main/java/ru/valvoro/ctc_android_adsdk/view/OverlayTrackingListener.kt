package ru.valvoro.ctc_android_adsdk.view

/**
 * Told of the overlay's own taps that the ad view does not see.
 */
interface OverlayTrackingListener {
    /** The viewer tapped the ad to go to the advertiser. */
    fun trackGoTo()
}
