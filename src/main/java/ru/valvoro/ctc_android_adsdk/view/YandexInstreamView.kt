/*
 * Wraps a Yandex in-roll ad in a FrameLayout and exposes it through the AdView interface. prepare
 * takes an Inroll from the data wrapper, attaches playback and ad-break listeners, gives it a
 * SampleInstreamAdPlayer built on the inflated PlayerView, then suspends until the break is
 * prepared or fails. play shows the inroll in the InstreamAdView and suspends until the break
 * completes or fails. The ad-break callbacks launch coroutines on the main dispatcher, fill the
 * creative fields from the current ad and report them to the VastSettings processing listener.
 * release releases the player and cancels the scope's job, so it belongs after prepare and play.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.yandex.mobile.ads.instream.InstreamAdBreakEventListener
import com.yandex.mobile.ads.instream.inroll.Inroll
import com.yandex.mobile.ads.instream.player.ad.InstreamAdView
import com.yandex.mobile.ads.video.playback.VideoAdPlaybackListener
import com.yandex.mobile.ads.video.playback.model.VideoAd
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.valvoro.core.MulticastDelegate
import ru.valvoro.ctc_android_adsdk.R
import ru.valvoro.ctc_android_adsdk.adSettings.AdData
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastSettings
import ru.valvoro.ctc_android_adsdk.adcontentproviders.YandexInstreamContentProvider
import ru.valvoro.ctc_android_adsdk.yandex.SampleInstreamAdPlayer
import ru.valvoro.interfaces.AdView
import ru.valvoro.interfaces.adstate.AdMeta
import ru.valvoro.interfaces.adstate.VastAdMeta
import kotlin.coroutines.CoroutineContext

class YandexInstreamView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr), AdView, AdViewListener, CoroutineScope {

    /**
     * These three fields are filled only when a prepared break has a current ad, and otherwise
     * stay null; createAdData and the creative getters read them.
     */
    private var bannerId: String? = null
    private var contentUrl: String? = null
    private var contentMimetype: String? = null
    private var settings: VastSettings? = null
    /**
     * Holds the wrapper's params as JSON, or an empty object if conversion throws; its string form
     * is what getVastURL returns and what AdData carries.
     */
    private var params: JSONObject = JSONObject()
    private var instreamAdPlayer: SampleInstreamAdPlayer? = null
    private var inroll: Inroll? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_yandex_instream_v, this, true)
        this.isFocusable = false
    }

    /**
     * Rendezvous channels: a send suspends until prepare or play receives. Cancelling them on
     * error makes a pending or later receive throw, so the waiting call fails instead of hanging.
     */
    private val prepared = Channel<Boolean>()
    private val played = Channel<Boolean>()

    /**
     * SupervisorJob keeps one failed callback coroutine from cancelling the others, and Main runs
     * channel sends and listener reports on the main thread.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job


    override var multicast: MulticastDelegate<AdViewListener> = MulticastDelegate()

    override suspend fun prepare(data: Any?, adSettings: AdSettings?) {
        // Any settings that are not VastSettings become null, which silences every listener report
        // below.
        this.settings = adSettings as? VastSettings
        // data must be a DataWrapper or null; any other type throws ClassCastException here.
        val dataWrapper = data as YandexInstreamContentProvider.DataWrapper?
        params = try {
            JSONObject(dataWrapper?.params ?: emptyMap<String, String>())
        } catch (ex: Exception) {
            JSONObject()
        }
        // If the wrapper is null or poll yields null, nothing is set up: prepare returns without
        // waiting and play later returns at once.
        dataWrapper?.data?.poll()?.let {
            inroll = it
            // Only skip and click reach the tracking listener; the other playback events are
            // ignored.
            it.setVideoAdPlaybackListener(object : VideoAdPlaybackListener {
                override fun onAdCompleted(ad: VideoAd) {

                }

                override fun onAdPrepared(ad: VideoAd) {

                }

                override fun onAdStarted(ad: VideoAd) {

                }

                override fun onAdSkipped(ad: VideoAd) {
                    settings?.vastTrackingListener?.onSkip()
                }

                override fun onAdPaused(ad: VideoAd) {

                }

                override fun onAdResumed(ad: VideoAd) {

                }

                override fun onAdStopped(ad: VideoAd) {

                }

                override fun onAdClicked(ad: VideoAd) {
                    settings?.vastTrackingListener?.goTo()
                }

                override fun onAdError(ad: VideoAd) {

                }

                override fun onImpression(ad: VideoAd) {

                }

                override fun onVolumeChanged(ad: VideoAd, volume: Float) {

                }
            })
            it.setListener(object : InstreamAdBreakEventListener() {
                override fun onInstreamAdBreakPrepared() {
                    launch {
                        // With no current ad, an empty AdData is reported, but prepared is still
                        // sent so prepare resumes.
                        val videoAd = instreamAdPlayer?.currentAd
                        if (videoAd == null) {
                            settings?.vastProcessingListener?.endProcessingAd(AdData())
                            prepared.send(true)
                            return@launch
                        }
                        contentUrl = videoAd.mediaFile.url
                        // For example, a URL ending in ".mp4" gives extension "mp4" and MIME type
                        // "video/mp4".
                        contentMimetype = getMimeType(contentUrl)
                        bannerId = videoAd.info
                        settings?.vastProcessingListener?.endProcessingAd(createAdData())
                        prepared.send(true)
                    }
                }

                override fun onInstreamAdBreakStarted() {
                    launch {
                        settings?.vastProcessingListener?.startPlayingAd(createAdData())
                    }
                }

                override fun onInstreamAdBreakCompleted() {
                    launch {
                        settings?.vastProcessingListener?.endPlayingAd(createAdData())
                        // The send comes after endPlayingAd, so play resumes only once the end has
                        // been reported.
                        played.send(true)
                    }
                }

                override fun onInstreamAdBreakError(errorMessage: String) {
                    // Called when an error has occurred. The error message is provided.
                    launch {
                        settings?.vastProcessingListener?.gotErrorWhileUnwrap(createAdData(), Exception(errorMessage))
                        // Both channels are cancelled because either prepare or play may be the
                        // one waiting when the error arrives.
                        prepared.cancel(CancellationException(errorMessage))
                        played.cancel(CancellationException(errorMessage))
                    }
                }
            })
            val instreamAdView = findViewById<PlayerView>(R.id.exo_player_view)
            val player = SampleInstreamAdPlayer(instreamAdView)
            instreamAdPlayer = player
            // prepare must be called before receive, since only the prepared or error callback
            // releases the wait.
            it.prepare(player)
            prepared.receive()
        }
    }

    /**
     * Returns 0 when there is no player or no current ad, otherwise the player's duration for that
     * ad converted to Int.
     */
    override suspend fun getAdDuration(): Int {
        instreamAdPlayer?.let { player ->
            val videoAd = player.getCurrentAd() ?: return 0
            return player.getAdDuration(videoAd).toInt()
        } ?: return 0
    }

    override suspend fun getVastURL(): List<String> {
        return listOf(params.toString())
    }

    override suspend fun getCreativeURL(): List<String> {
        return listOfNotNull(contentUrl)
    }

    override suspend fun getCreativeMimetype(): List<String> {
        return listOfNotNull(contentMimetype)
    }

    override suspend fun getCreativeBannerId(): List<String> {
        // Always returns a single empty string, whatever bannerId holds.
        return listOf("")
    }

    override suspend fun getAllViews(): List<AdView> {
        return listOf(this)
    }

    override fun beginCaching() {
        // do nothing
    }

    override suspend fun play() {
        // The elvis return skips the wait when there is no inroll; otherwise this suspends until
        // the break completes or errors.
        inroll?.play(findViewById<InstreamAdView>(R.id.instream_ad_view)) ?: return
        played.receive()
    }

    override suspend fun getMeta(): AdMeta {
        return VastAdMeta(false)
    }

    override fun release() {
        instreamAdPlayer?.release()
        job.cancel()
    }

    /**
     * Returns null when no extension can be taken from the URL, or when the extension has no known
     * MIME type.
     */
    private fun getMimeType(url: String?): String? {
        val extension: String = MimeTypeMap.getFileExtensionFromUrl(url) ?: return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * AdData is built positionally: params string, content URL, MIME type and banner id, with the
     * first and third slots null.
     */
    private fun createAdData(): AdData {
        return AdData(
            null,
            params.toString(),
            null,
            contentUrl,
            contentMimetype,
            bannerId
        )
    }
}
