package ru.valvoro.ctc_android_adsdk

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import ru.valvoro.ctc_android_adsdk.adSettings.ComplexSettings
import ru.valvoro.ctc_android_adsdk.view.AdViewListener
import ru.valvoro.interfaces.AdContentProvider
import ru.valvoro.interfaces.AdView

/**
 * One ad of a player's ad slot: a VAST (or MRAID) address, or a Yandex instream page. prepareAd
 * loads the content and prepares its view, playAd shows the view in the settings' ad container and
 * returns when the ad is over. Preparing happens once; later calls wait for the same result, so the
 * next ad can be prepared ahead of its turn. cancel ends both.
 */
class AdViewer private constructor(
    private val adSettings: ComplexSettings,
    private val vastUrl: String?,
    private val unionId: String?,
    private val categoryId: String?,
    private val targeting: Map<String, String>
) {
    /**
     * A VAST or MRAID ad at [vastUrl].
     */
    constructor(adSettings: ComplexSettings, vastUrl: String) :
            this(adSettings, vastUrl, null, null, emptyMap())

    /**
     * A Yandex instream ad of the page [unionId] and category [categoryId].
     */
    constructor(adSettings: ComplexSettings, unionId: String, categoryId: String, targeting: Map<String, String>) :
            this(adSettings, null, unionId, categoryId, targeting)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var adViewListener: AdViewListener? = null

    /** The prepared view, once preparing succeeded. */
    private var adView: AdView? = null

    internal val context: Context
        get() = adSettings.contextProducer()

    private val preparing: Deferred<AdView> = scope.async(start = CoroutineStart.LAZY) {
        // loading and parsing off the main thread, the view on it
        val provider: AdContentProvider<*> = withContext(Dispatchers.IO) {
            when {
                vastUrl != null -> AdContentFetcher(vastUrl, adSettings, this@AdViewer)()
                else -> YandexInstreamLoader(unionId.orEmpty(), categoryId.orEmpty(), targeting, this@AdViewer)()
            }
        } ?: throw IllegalStateException("No ad content at ${vastUrl ?: unionId}")
        val view = provider.createView()
        try {
            adViewListener?.let { view.multicast.addDelegate(it) }
            view.prepare(provider.data, adSettings)
        } catch (e: Throwable) {
            view.release()
            throw e
        }
        adView = view
        view
    }

    /**
     * Told of the playback of this ad's views (quartiles, end); replaces a listener set before.
     */
    fun setAdViewListener(listener: AdViewListener) {
        adView?.let { view ->
            adViewListener?.let { view.multicast.removeDelegate(it) }
            view.multicast.addDelegate(listener)
        }
        adViewListener = listener
    }

    /**
     * Loads and prepares the ad, or waits for a preparing already started. Throws when there is no
     * ad content or loading failed, and CancellationException after cancel.
     */
    suspend fun prepareAd() {
        preparing.await()
    }

    /**
     * The continuation-passing form of [prepareAd], for callers that drive it with their own
     * Continuation (PrepareAdContinuation): returns COROUTINE_SUSPENDED or the result.
     */
    @JvmName("prepareAdWithContinuation")
    internal fun prepareAd(continuation: Continuation<Any?>): Any? =
        (suspend { prepareAd() }).startCoroutineUninterceptedOrReturn(continuation)

    /**
     * Prepares the ad if needed, puts its view in the ad container and plays it; returns when it is
     * over. The view is taken out and released afterwards.
     */
    suspend fun playAd() {
        val view = preparing.await()
        val playing = scope.async {
            val container: ViewGroup = adSettings.adWindowProducer()
            try {
                AdPlayback(container, view)()
            } finally {
                container.removeView(view as View)
                view.release()
            }
        }
        try {
            playing.await()
        } finally {
            playing.cancel()
        }
    }

    /**
     * Stops preparing and playing; a running prepareAd or playAd ends with CancellationException.
     */
    fun cancel() {
        scope.cancel()
        adView?.release()
    }

    /**
     * The views of the prepared ad, in play order; empty while it is not prepared.
     */
    suspend fun getAllViews(): List<AdView> = adView?.getAllViews() ?: emptyList()

    /**
     * Milliseconds of the prepared ad, 0 while not prepared.
     */
    suspend fun getAdDuration(): Int = adView?.getAdDuration() ?: 0

    /**
     * The VAST address the prepared ad came from (after wrappers), else the address it was asked
     * at; the request parameters for a Yandex ad.
     */
    suspend fun getVastURL(): String? = safely { it.getVastURL().firstOrNull() } ?: vastUrl

    suspend fun getCreativeURL(): String? = safely { it.getCreativeURL().firstOrNull() }

    suspend fun getCreativeMimetype(): String? = safely { it.getCreativeMimetype().firstOrNull() }

    suspend fun getBannerId(): String? = safely { it.getCreativeBannerId().firstOrNull() }

    /**
     * These are read for statistics, also after preparing failed: then, or when the view cannot
     * tell, they are null instead of throwing.
     */
    private suspend fun <T> safely(read: suspend (AdView) -> T?): T? {
        val view = adView ?: return null
        return try {
            read(view)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
