package ru.valvoro.ctc_android_adsdk.adSettings

/**
 * Where the viewer asked to go to the advertiser: the link label, or anywhere on the ad.
 */
enum class VastViewGoToContext {
    Label,
    Fullscreen
}
