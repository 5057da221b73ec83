/*
 * Shows an MRAID HTML tag in a WebView and links the page's mraid object to the ad's settings.
 * prepare must run first: it stores the MraidData and settings that play reads. play builds the
 * WebView, registers Bridge, answers the page's mraid.js request with MRAID_JS, loads the page
 * built by page(), then suspends on ended. Calls from the page's mraid object come in through
 * Bridge and go to the tracking listener, to showUrl, or to finish; Back goes to finish as well.
 */
package ru.valvoro.ctc_android_adsdk.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import kotlinx.coroutines.launch
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.MraidSettings
import ru.valvoro.ctc_android_adsdk.view.WebAdView
import ru.valvoro.extensions.executeJs
import ru.valvoro.models.Extension

/**
 * Shows an MRAID ad: its HTML tag in a WebView, with the mraid object the tag asks for (the page's
 * "mraid.js" is answered with the bridge below). The ad has no length of its own: it is shown until
 * it calls mraid.close() or the viewer presses Back.
 */
class MraidView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebAdView(context, attrs, defStyleAttr) {

    private var data: MraidData? = null
    private var settings: MraidSettings? = null

    override val extensions: List<Extension>?
        get() = data?.extensions

    /**
     * Needed with requestFocus in play so Back reaches dispatchKeyEvent.
     */
    init {
        isFocusable = true
    }

    /**
     * Called from the page's JavaScript on the WebView's bridge thread; the work goes to the main
     * thread.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun open(url: String?) {
            // mraid.open always passes String(url), so a missing url arrives as the text
            // "undefined" and is not caught by the null-or-empty check in openUrl.
            launch { openUrl(url) }
        }

        @JavascriptInterface
        fun close() {
            launch { finish() }
        }

        @JavascriptInterface
        fun expand() {
            launch { settings?.vastTrackingListener?.onExpanded() }
        }

        @JavascriptInterface
        fun resize(left: Double, top: Double, width: Double, height: Double) {
            // Arguments are resizeProperties.offsetX, offsetY, width and height in that order, as
            // MRAID_JS passes them.
            launch { settings?.vastTrackingListener?.onSizeChanged(left, top, width, height) }
        }
    }

    /**
     * Throws ClassCastException for data other than MraidData.
     */
    override suspend fun prepare(data: Any?, adSettings: AdSettings?) {
        // A null data also fails this cast.
        this.data = data as MraidData
        // Settings of another kind become null, so tracking, the URL handler and the user agent
        // are silently dropped.
        settings = adSettings as? MraidSettings
    }

    @SuppressLint("JavascriptInterface")
    override suspend fun play() {
        // play before prepare returns at once without showing anything.
        val data = data ?: return
        val web = addWebView(settings?.userAgent) {
            // The name must stay equal to the mraidBridge object that MRAID_JS calls; renaming one
            // side breaks open, close, expand and resize.
            it.addJavascriptInterface(Bridge(), BRIDGE_NAME)
            it.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    // the tag's <script src="mraid.js"> gets the bridge
                    if (request.url.lastPathSegment == "mraid.js") {
                        // Matched only by the last path segment, so any address ending in mraid.js
                        // gets it; MRAID_JS returns early when window.mraid exists, so this copy
                        // and the one page() inlines do not clash.
                        return WebResourceResponse("text/javascript", "utf-8", ByteArrayInputStream(MRAID_JS.toByteArray()))
                    }
                    // Null lets the WebView load every other request itself.
                    return null
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    val density = resources.displayMetrics.density
                    // Sizes go to the page in density-independent pixels, e.g. 1080 by 608 px at
                    // density 2.75 gives mraid._ready(392, 221) after toInt truncation.
                    view.executeJs("mraid._ready(${(width / density).toInt()}, ${(height / density).toInt()});")
                }
            }
        }
        requestFocus()
        // An empty tagUri gives a null base URL; MraidContentProvider always passes an empty one.
        web.loadDataWithBaseURL(data.tagUri.ifEmpty { null }, page(data.tag), "text/html", "utf-8", null)
        multicast.invoke { it.onAdStart(this) }
        // play returns only after ended completes, so the caller waits for the whole ad.
        ended.await()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the key-up acts, so one press closes the ad once; the key-down is still
            // consumed below so it does not reach other views.
            if (event.action == KeyEvent.ACTION_UP) {
                settings?.vastTrackingListener?.onClose()
                finish()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun openUrl(url: String?) {
        // Nothing is tracked or opened for a null or empty URL.
        if (url.isNullOrEmpty()) return
        settings?.vastTrackingListener?.goTo()
        showUrl(url, settings?.showUrlHandler)
    }

    /**
     * listOfNotNull drops only null, so an empty tagUri still yields a one-element list holding an
     * empty string; getVastURL below behaves the same way.
     */
    override suspend fun getCreativeURL(): List<String> = listOfNotNull(data?.tagUri)

    override suspend fun getVastURL(): List<String> = listOfNotNull(data?.tagUri)

    override suspend fun getCreativeMimetype(): List<String> = listOf("text/html")

    private companion object {
        const val BRIDGE_NAME = "mraidBridge"

        /**
         * A tag is usually an HTML fragment; it is put in a page of its own unless it is one. The
         * mraid object comes first, so it is there even when the tag does not load mraid.js.
         */
        fun page(tag: String): String {
            val bridge = "<script>$MRAID_JS</script>"
            // A full document gets the script in front of its own markup; any other tag is wrapped
            // in a page with no body margin and a device-width viewport.
            return if (tag.contains("<html", ignoreCase = true)) bridge + tag
            else "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                    "<style>body{margin:0;padding:0;}</style>$bridge</head><body>$tag</body></html>"
        }

        /**
         * The mraid object of MRAID 2.0 for an inline ad that is always viewable; open, close,
         * expand and resize go to the bridge.
         */
        const val MRAID_JS = """
(function() {
  if (window.mraid) return;
  var listeners = {};
  var state = 'loading';
  var size = {width: 0, height: 0};
  var expandProperties = {width: 0, height: 0, useCustomClose: false, isModal: true};
  var resizeProperties = {width: 0, height: 0, offsetX: 0, offsetY: 0};
  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function(l) { l.apply(null, args); });
  }
  window.mraid = {
    getVersion: function() { return '2.0'; },
    getState: function() { return state; },
    getPlacementType: function() { return 'inline'; },
    isViewable: function() { return state !== 'loading' && state !== 'hidden'; },
    addEventListener: function(event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function(event, listener) {
      if (!listeners[event]) return;
      listeners[event] = listener ? listeners[event].filter(function(l) { return l !== listener; }) : [];
    },
    open: function(url) { mraidBridge.open(String(url)); },
    close: function() { state = 'hidden'; fire('stateChange', [state]); mraidBridge.close(); },
    expand: function() { state = 'expanded'; fire('stateChange', [state]); mraidBridge.expand(); },
    resize: function() {
      state = 'resized'; fire('stateChange', [state]);
      mraidBridge.resize(resizeProperties.offsetX, resizeProperties.offsetY, resizeProperties.width, resizeProperties.height);
    },
    useCustomClose: function(custom) { expandProperties.useCustomClose = custom; },
    getExpandProperties: function() { return expandProperties; },
    setExpandProperties: function(p) { for (var k in p) expandProperties[k] = p[k]; },
    getResizeProperties: function() { return resizeProperties; },
    setResizeProperties: function(p) { for (var k in p) resizeProperties[k] = p[k]; },
    getOrientationProperties: function() { return {allowOrientationChange: false, forceOrientation: 'landscape'}; },
    setOrientationProperties: function(p) {},
    getMaxSize: function() { return size; },
    getScreenSize: function() { return size; },
    getDefaultPosition: function() { return {x: 0, y: 0, width: size.width, height: size.height}; },
    getCurrentPosition: function() { return {x: 0, y: 0, width: size.width, height: size.height}; },
    supports: function(feature) { return false; },
    _ready: function(width, height) {
      size = {width: width, height: height};
      state = 'default';
      fire('ready', []);
      fire('stateChange', [state]);
      fire('viewableChange', [true]);
    }
  };
})();
"""
    }
}
