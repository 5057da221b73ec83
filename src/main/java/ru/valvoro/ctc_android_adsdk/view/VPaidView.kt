package ru.valvoro.ctc_android_adsdk.view

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastSettings
import ru.valvoro.ctc_android_adsdk.network.NetworkManager
import ru.valvoro.extensions.executeJs
import ru.valvoro.extensions.prepareUrl
import ru.valvoro.models.Extension
import ru.valvoro.models.TrackingEvent
import ru.valvoro.models.VPaidModel
import ru.valvoro.models.VideoClick

/**
 * The name the page reaches VPaidEventController by (addJavascriptInterface).
 */
internal const val jsNsVpaidEvents = "vpaidEvents"

/**
 * The page variable that holds the creative's VPAID object, from getVPAIDAd().
 */
internal const val vpaidJsVar = "vpaidAd"

/**
 * Plays a VPAID creative: its script runs in a WebView page with a slot and a video element, is
 * initialised with initAd and started once it reports AdLoaded. Its VPAID events are turned into
 * VAST tracking calls and listener events; the ad ends with AdStopped, AdSkipped, AdUserClose,
 * AdVideoComplete or AdError.
 */
internal class VPaidView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebAdView(context, attrs, defStyleAttr) {

    private var model: VPaidModel? = null
    private var settings: VastSettings? = null

    private val started = CompletableDeferred<Unit>()

    override val extensions: List<Extension>?
        get() = model?.extensions

    /**
     * VPAID events come on the WebView's bridge thread; each is handled on the main thread.
     */
    private val eventListener = object : VPaidEventListener {
        override fun onAdLoaded() = onMain { webView?.executeJs("$vpaidJsVar.startAd();") }
        override fun onAdStarted() = onMain {
            started.complete(Unit)
            track(TrackingEvent.EventType.creativeView)
            track(TrackingEvent.EventType.start)
            multicast.invoke { it.onAdStart(this@VPaidView) }
        }
        override fun onAdImpression() = onMain { model?.impressions?.forEach { hitUrl(it) } }
        override fun onAdVideoFirstQuartile() = onMain {
            track(TrackingEvent.EventType.firstQuartile)
            multicast.invoke { it.onAdFirstQuartile(this@VPaidView) }
        }
        override fun onAdVideoMidpoint() = onMain {
            track(TrackingEvent.EventType.midpoint)
            multicast.invoke { it.onAdMidpoint(this@VPaidView) }
        }
        override fun onAdVideoThirdQuartile() = onMain {
            track(TrackingEvent.EventType.thirdQuartile)
            multicast.invoke { it.onAdThirdQuartile(this@VPaidView) }
        }
        override fun onAdVideoComplete() = onMain {
            track(TrackingEvent.EventType.complete)
            finish()
        }
        override fun onAdClickThru(url: String?, id: String?, playerHandles: Boolean) = onMain { clickThru(url, playerHandles) }
        override fun onAdPaused() = onMain { track(TrackingEvent.EventType.pause) }
        override fun onAdPlaying() = onMain { track(TrackingEvent.EventType.resume) }
        override fun onAdSkipped() = onMain {
            track(TrackingEvent.EventType.skip)
            settings?.vastTrackingListener?.onSkip()
            finish()
        }
        override fun onAdUserClose() = onMain {
            track(TrackingEvent.EventType.close)
            settings?.vastTrackingListener?.onClose()
            finish()
        }
        override fun onAdStopped() = onMain { finish() }
        override fun onAdError() = onMain {
            multicast.invoke { it.onAdError(this@VPaidView) }
            finish()
        }
        override fun onAdExpandedChange() = onMain { settings?.vastTrackingListener?.onExpanded() }
        override fun onAdUserAcceptInvitation() {}
        override fun onAdUserMinimize() {}
        override fun onAdDurationChange() {}
        override fun onAdVolumeChange() {}
    }

    /**
     * Throws ClassCastException for data other than a VPaidModel.
     */
    override suspend fun prepare(data: Any?, adSettings: AdSettings?) {
        model = data as VPaidModel
        settings = adSettings as? VastSettings
    }

    /**
     * Returns when the ad has ended; a creative that has not started within START_TIMEOUT_MS counts
     * as failed.
     */
    @SuppressLint("JavascriptInterface")
    override suspend fun play() {
        val model = model ?: return
        val web = addWebView(settings?.userAgent) {
            val controller = VPaidEventController(it, eventListener)
            it.addJavascriptInterface(controller, jsNsVpaidEvents)
            it.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // The creative's script has run: take its VPAID object, listen to it, initialise it.
                    view.executeJs("var $vpaidJsVar = getVPAIDAd();")
                    controller.registerEvents()
                    view.executeJs(initAdScript(model))
                }
            }
        }
        web.loadDataWithBaseURL(model.vastUrl, page(model.content), "text/html", "utf-8", null)
        if (withTimeoutOrNull(START_TIMEOUT_MS) { started.await() } == null) {
            multicast.invoke { it.onAdError(this) }
            return
        }
        ended.await()
    }

    private fun initAdScript(model: VPaidModel): String {
        val density = resources.displayMetrics.density
        val width = (width / density).toInt()
        val height = (height / density).toInt()
        val creativeData = JSONObject().put("AdParameters", model.parameters.environmentVariables ?: "")
        return "$vpaidJsVar.initAd($width, $height, '${model.parameters.viewMode.value}', " +
                "${model.parameters.bitrate}, $creativeData, " +
                "{slot: document.getElementById('slot'), videoSlot: document.getElementById('video'), videoSlotCanAutoPlay: true});"
    }

    private fun onMain(block: () -> Unit) {
        launch { block() }
    }

    private fun track(type: TrackingEvent.EventType) {
        model?.trackingEvents?.filter { it.type == type }?.forEach { hitUrl(it.trackUrl) }
    }

    /**
     * Calls the click trackers; when the player is to open the page, opens the creative's URL or
     * else the VAST ClickThrough.
     */
    private fun clickThru(url: String?, playerHandles: Boolean) {
        val model = model ?: return
        model.videoClicks.filter { it.type != VideoClick.ClickType.through }
            .mapNotNull { it.clickUrl }.forEach { hitUrl(it.toString()) }
        settings?.vastTrackingListener?.goTo()
        if (!playerHandles) return
        val target = url?.takeIf { it.isNotEmpty() }
            ?: model.videoClicks.firstOrNull { it.type == VideoClick.ClickType.through }?.clickUrl?.toString()
            ?: return
        showUrl(target, settings?.showUrlHandler)
    }

    private fun hitUrl(url: String) {
        val prepared = url.prepareUrl(settings?.valuesForMustaches, settings?.valuesForBrackets)
        NetworkManager.touch(Uri.parse(prepared), settings?.forceHttps == true, settings?.userAgent ?: "")
    }

    override suspend fun getCreativeURL(): List<String> = listOfNotNull(model?.content)

    override suspend fun getVastURL(): List<String> = listOfNotNull(model?.vastUrl)

    override suspend fun getCreativeMimetype(): List<String> = listOfNotNull(model?.contentType)

    private companion object {
        const val START_TIMEOUT_MS = 10_000L

        /**
         * A page with the creative's script, the slot it draws in and the video element it plays in.
         */
        fun page(scriptUrl: String): String =
            "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                    "<style>body,#slot,#video{margin:0;padding:0;width:100%;height:100%;background:black;}" +
                    "#slot{position:absolute;top:0;left:0;}</style>" +
                    "<script src=\"" + scriptUrl.replace("\"", "%22") + "\"></script></head>" +
                    "<body><video id=\"video\" playsinline></video><div id=\"slot\"></div></body></html>"
    }
}
