package ru.valvoro.ctc_android_adsdk.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.FrameLayout
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import ru.valvoro.core.MulticastDelegate
import ru.valvoro.interfaces.AdView
import ru.valvoro.interfaces.adstate.AdMeta
import ru.valvoro.interfaces.adstate.VastAdMeta
import ru.valvoro.models.Extension

/**
 * An ad shown by a page in a WebView (MraidView, VPaidView): the WebView the creative's script runs
 * in, the end of the ad, the advertiser's page and what the ad's extensions tell.
 */
abstract class WebAdView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr), AdView, CoroutineScope {

    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    override val multicast = MulticastDelegate<AdViewListener>()

    protected var webView: WebView? = null

    /** Completed when the ad has ended. */
    protected val ended = CompletableDeferred<Unit>()

    /** The extensions of the ad, null before prepare. */
    protected abstract val extensions: List<Extension>?

    /**
     * Makes the WebView, with JavaScript and DOM storage on, media playing without a gesture, the
     * settings' User-Agent and a clear background; setup adds the page's bridge and client before
     * the WebView fills this view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected fun addWebView(userAgent: String?, setup: (WebView) -> Unit): WebView {
        val web = WebView(context)
        webView = web
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        userAgent?.takeIf { it.isNotEmpty() }?.let { web.settings.userAgentString = it }
        web.setBackgroundColor(0)
        setup(web)
        addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return web
    }

    protected fun finish() {
        if (ended.isCompleted) return
        multicast.invoke { it.onAdFinished(this) }
        ended.complete(Unit)
    }

    /**
     * Opens an advertiser's page with the settings' handler; without one, with an ACTION_VIEW
     * intent when an app takes it.
     */
    protected fun showUrl(url: String, handler: ((String) -> Unit)?) {
        handler?.invoke(url) ?: run {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            }
        }
    }

    override fun beginCaching() {}

    /**
     * A page ad has no length known beforehand: an MRAID ad has none of its own, a VPAID creative
     * tells it only while it plays.
     */
    override suspend fun getAdDuration(): Int = 0

    override fun release() {
        webView?.let {
            removeView(it)
            it.destroy()
        }
        webView = null
        ended.complete(Unit)
        job.cancel()
    }

    override suspend fun getAllViews(): List<AdView> = listOf(this)

    override suspend fun getCreativeBannerId(): List<String> =
        extensions?.filterIsInstance<Extension.BannerId>()?.map { it.bannerId } ?: listOf()

    override suspend fun getMeta(): AdMeta = VastAdMeta(
        extensions?.filterIsInstance<Extension.Exclusive>()?.firstOrNull()?.value ?: false
    )
}
