package ru.valvoro.ctc_android_adsdk.adSettings

/**
 * Settings of MraidView.
 */
interface MraidSettings : AdSettings {
    /** Opens an advertiser's page the ad asked for (mraid.open); null opens it with an ACTION_VIEW intent. */
    val showUrlHandler: ((String) -> Unit)?

    /** Told when the ad expands, resizes or closes itself. */
    val vastTrackingListener: VastViewOverlayTrackingListener?
}
