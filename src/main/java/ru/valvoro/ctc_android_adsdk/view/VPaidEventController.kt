/*
 * Connects a VPAID ad running in a WebView to a Kotlin listener. registerEvents injects scripts
 * that declare a global JavaScript callback per event and subscribe it on the page's VPAID object.
 * Each callback calls the matching method of this class through the JavaScript bridge, and that
 * method forwards to VPaidEventListener. The page must therefore create the object named by
 * vpaidJsVar before registerEvents runs.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.webkit.JavascriptInterface
import android.webkit.WebView
import ru.valvoro.extensions.executeJs
import ru.valvoro.models.VPAIDEvents

internal class VPaidEventController(
        private val webView: WebView,
        private val eventListener: VPaidEventListener
) {
    /**
     * AdClickThru and AdError pass arguments, so they get their own registration methods instead
     * of the parameterless template.
     */
    fun registerEvents() {
        registerEventWithoutParams(VPAIDEvents.AD_LOADED)
        registerEventWithoutParams(VPAIDEvents.AD_STOPPED)
        registerEventWithoutParams(VPAIDEvents.AD_SKIPPED)
        registerEventWithoutParams(VPAIDEvents.AD_PAUSED)
        registerEventWithoutParams(VPAIDEvents.AD_PLAYING)
        registerEventWithoutParams(VPAIDEvents.AD_STARTED)
        registerEventWithoutParams(VPAIDEvents.AD_USER_CLOSE)
        registerEventWithoutParams(VPAIDEvents.AD_VIDEO_FIRST_QUARTILE)
        registerEventWithoutParams(VPAIDEvents.AD_VIDEO_MID_POINT)
        registerEventWithoutParams(VPAIDEvents.AD_VIDEO_THIRD_QUARTILE)
        registerEventWithoutParams(VPAIDEvents.AD_VIDEO_COMPLETE)
        registerEventWithoutParams(VPAIDEvents.AD_USER_ACCEPT_INVITATION)
        registerEventWithoutParams(VPAIDEvents.AD_USER_MINIMIZE)
        registerEventWithoutParams(VPAIDEvents.AD_EXPAND_CHANGE)
        registerEventWithoutParams(VPAIDEvents.AD_DURATION_CHANGE)
        registerEventWithoutParams(VPAIDEvents.AD_IMPRESSION)
        registerEventWithoutParams(VPAIDEvents.AD_VOLUME_CHANGE)
        registerAdClickThruEvent()
        registerOnAdErrorEvent()
    }

    /**
     * Bridge methods are called on a WebView background thread, not the main thread, so listener
     * code must switch threads before touching views.
     */
    @JavascriptInterface fun onAdStartedEvent() { eventListener.onAdStarted() }
    @JavascriptInterface fun onAdVideoFirstQuartileEvent() { eventListener.onAdVideoFirstQuartile() }
    @JavascriptInterface fun onAdVideoMidpointEvent() { eventListener.onAdVideoMidpoint() }
    @JavascriptInterface fun onAdVideoThirdQuartileEvent() { eventListener.onAdVideoThirdQuartile() }
    @JavascriptInterface fun onAdVideoCompleteEvent() { eventListener.onAdVideoComplete() }
    @JavascriptInterface fun onAdUserAcceptInvitationEvent() { eventListener.onAdUserAcceptInvitation() }
    @JavascriptInterface fun onAdUserMinimizeEvent() { eventListener.onAdUserMinimize() }
    @JavascriptInterface fun onAdDurationChangeEvent() { eventListener.onAdDurationChange() }
    @JavascriptInterface fun onAdExpandedChangeEvent() { eventListener.onAdExpandedChange() }
    @JavascriptInterface fun onAdLoadedEvent() { eventListener.onAdLoaded() }
    @JavascriptInterface fun onAdSkippedEvent() { eventListener.onAdSkipped() }
    /**
     * playerHandles arrives as text: true in any letter case gives true, and other text or null
     * gives false, so TRUE is true and 1 is false.
     */
    @JavascriptInterface fun onAdClickThruEvent(url: String?, id: String?, playerHandles: String?) {
        eventListener.onAdClickThru(url, id, playerHandles?.toBoolean() ?: false)
    }
    @JavascriptInterface fun onAdPausedEvent() { eventListener.onAdPaused() }
    /**
     * The script sends the error as JSON text, but only the fact that an error occurred reaches
     * the listener.
     */
    @JavascriptInterface fun onAdErrorEvent(message: String) { eventListener.onAdError() } //todo: vpaid error
    @JavascriptInterface fun onAdPlayingEvent() { eventListener.onAdPlaying() }
    @JavascriptInterface fun onAdUserCloseEvent() { eventListener.onAdUserClose() }
    @JavascriptInterface fun onAdStoppedEvent() { eventListener.onAdStopped() }
    @JavascriptInterface fun onAdImpressionEvent() { eventListener.onAdImpression() }
    @JavascriptInterface fun onAdVolumeChangeEvent() { eventListener.onAdVolumeChange() }

    /**
     * For an event name X, the first script declares onXCallback, which calls onXEvent on the
     * bridge, so each registered name needs a bridge method with exactly that name.
     */
    private fun registerEventWithoutParams(eventName: String) {

        webView.executeJs("""
            var on${eventName}Callback = function(){
                $jsNsVpaidEvents.on${eventName}Event()
            }
            """
        )
        // Must come after the declaration, since subscribe refers to the callback by its global
        // name.
        webView.executeJs("$vpaidJsVar.subscribe(on${eventName}Callback, \"$eventName\", null)")
    }

    private fun registerAdClickThruEvent() {

        webView.executeJs("""
            var onAdClickThruCallback = function(url, id, playerHandles){
                $jsNsVpaidEvents.onAdClickThruEvent(url, id, playerHandles)
            }
            """
        )
        webView.executeJs("$vpaidJsVar.subscribe(onAdClickThruCallback, \"AdClickThru\", null)")
    }

    private fun registerOnAdErrorEvent() {

        webView.executeJs("""
            var onAdErrorCallback = function(message){
                $jsNsVpaidEvents.onAdErrorEvent(JSON.stringify(message));
            }
            """
        )
        webView.executeJs("$vpaidJsVar.subscribe(onAdErrorCallback, \"AdError\", null)")
    }
}
