/*
 * Declares the callbacks that VPaidEventController raises, one per subscribed VPAID event; the
 * click-through callback gets the URL, the id and the playerHandles flag already converted to a
 * Boolean.
 */
package ru.valvoro.ctc_android_adsdk.view

internal interface VPaidEventListener {
    fun onAdStarted()
    fun onAdVideoFirstQuartile()
    fun onAdVideoMidpoint()
    fun onAdVideoThirdQuartile()
    fun onAdVideoComplete()
    fun onAdUserAcceptInvitation()
    fun onAdUserMinimize()
    fun onAdDurationChange()
    fun onAdExpandedChange()
    fun onAdLoaded()
    fun onAdSkipped()
    fun onAdClickThru(url: String?, id: String?, playerHandles: Boolean)
    fun onAdPaused()
    fun onAdError()
    fun onAdPlaying()
    fun onAdUserClose()
    fun onAdStopped()
    fun onAdImpression()
    fun onAdVolumeChange()
}
