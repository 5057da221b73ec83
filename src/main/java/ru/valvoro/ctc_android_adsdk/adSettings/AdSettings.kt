package ru.valvoro.ctc_android_adsdk.adSettings

/**
 * What every ad view and loader needs to reach the ad servers.
 */
interface AdSettings {
    /** Requests go out over https even where the ad gives an http address. */
    val forceHttps: Boolean

    /** The User-Agent header of every ad request and tracker. */
    val userAgent: String
}
