package ru.valvoro.ctc_android_adsdk.adSettings

/**
 * Told how the ads of a VAST answer are unwrapped and played.
 */
interface VastProcessingListener {
    /** A Wrapper ad was met; its tag URI is going to be loaded. */
    fun gotWrapperAd(adData: AdData)

    /** The document a wrapper pointed to held no ad. */
    fun gotNoBannerWhileUnwrap(adData: AdData)

    /** Loading or reading what a wrapper pointed to failed. */
    fun gotErrorWhileUnwrap(adData: AdData, error: Throwable)

    /** An InLine ad was reached; it is ready to be prepared. */
    fun endProcessingAd(adData: AdData)

    fun startPlayingAd(adData: AdData)

    fun endPlayingAd(adData: AdData)
}
