/*
 * Turns a parsed VAST document into a series of child ad views and plays them one after another
 * inside this full-size frame. prepare stores the document and settings and must run first,
 * because every later step reads the lateinit document through a chain of lazily created
 * deferreds: ads are unwrapped over the network, metas are derived from the unwrapped ads, and
 * views are built from them. getMeta, getAllViews and play each start that chain on first use.
 * play shows each prepared view in turn, awaits its playback and releases it. Events from video
 * and VPAID children are forwarded to this view's own listeners.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.util.AttributeSet
import android.view.WindowManager
import android.widget.FrameLayout
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.valvoro.core.DelayedArray
import ru.valvoro.core.MulticastDelegate
import ru.valvoro.core.delayed
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.MraidSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastSettings
import ru.valvoro.ctc_android_adsdk.mraid.MraidData
import ru.valvoro.ctc_android_adsdk.mraid.MraidView
import ru.valvoro.ctc_android_adsdk.network.NetworkManager
import ru.valvoro.extensions.mapToSingleCreativeList
import ru.valvoro.extensions.prepareUrl
import ru.valvoro.interfaces.AdView
import ru.valvoro.interfaces.adstate.AdMeta
import ru.valvoro.interfaces.adstate.NoBannerMeta
import ru.valvoro.interfaces.adstate.VastAdMeta
import ru.valvoro.models.Ad
import ru.valvoro.models.Creative
import ru.valvoro.models.Extension
import ru.valvoro.models.FileType
import ru.valvoro.models.MediaFile
import ru.valvoro.models.VAST
import ru.valvoro.models.VPaidModel
import ru.valvoro.models.VPaidParameters
import ru.valvoro.models.VPaidViewMode
import ru.valvoro.models.VastVideoModel

/**
 * Acts as an AdView toward its owner and as an AdViewListener toward the child views it creates.
 */
class VASTHolderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), AdView, AdViewListener {
    /**
     * Set only by prepare; touching any of the lazy properties below before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vast: VAST

    /**
     * Read at each use rather than captured. When null, no media file passes the file-type check
     * in vastMetas, and child views are created without being prepared.
     */
    internal var settings: VastSettings? = null
    /**
     * One random id per instance, attached to every adData sent to vastProcessingListener, so all
     * callbacks from this view's loading and playback share it.
     */
    private val sessionId: String = UUID.randomUUID().toString()
    override val multicast = MulticastDelegate<AdViewListener>()

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Only stores its inputs; no loading starts here. A data value that is not a VAST throws
     * ClassCastException.
     */
    override suspend fun prepare(data: Any?, adSettings: AdSettings?) {
        vast = data as VAST
        settings = adSettings as? VastSettings
    }

    /**
     * Waits only for unwrapping and meta selection; it never touches prepareAd, so no child views
     * are built.
     */
    override suspend fun getMeta() = metaPromise.await()

    /**
     * The lazy Deferred makes repeated calls await the same single playback run.
     */
    override suspend fun play() = playPromise.await()

    override fun release() {
        // Views are released once preparation finishes; if it never started, nothing is released.
        GlobalScope.launch(Dispatchers.Main) {
            // Checking the flag keeps release from triggering the lazy prepareAd and building
            // views only to free them.
            if (prepareStarted) {
                prepareAd.await().forEach { (adView, _) ->
                    adView.release()
                }
            }
        }
    }

    /**
     * Awaiting this builds every view, so the getVastURL-style getters below also start
     * preparation.
     */
    override suspend fun getAllViews(): List<AdView> = prepareAd.await().keys.toList()

    private val vastAds: DelayedArray<Ad, Deferred<Ad.InLine?>> by lazy {
        // Pod entries take precedence; the plain ad list is used only when there are no pods. Null
        // entries are dropped either way.
        val pods = if (vast.pods.isEmpty()) {
            vast.ads.toList()
        } else {
            vast.pods.map { it.second }
        }.filterNotNull()
        pods.delayed.map { fetchAdContentAsync(it) }
    }

    private val vastMetas: DelayedArray<Deferred<Ad.InLine?>, Deferred<AdMeta>> by lazy {
        vastAds.map { ad ->
            GlobalScope.async<AdMeta> {
                val inLine = ad.await()
                // Here vast names the first creative, not the document; only that creative decides
                // the meta.
                when (val vast = inLine?.creatives?.firstOrNull()) {
                    null -> NoBannerMeta
                    else -> {
                        // the first creative needs a media file of a supported and allowed type
                        vast.mediaFiles.firstOrNull { mediaFile ->
                            val fileType = mediaFile.fileType

                            // A null settings or a null fileTypes makes the comparison false, so
                            // every file is rejected and the result is NoBannerMeta.
                            fileType != FileType.NOT_SUPPORTED &&
                                    settings?.fileTypes?.contains(fileType) == true
                        } ?: return@async NoBannerMeta

                        // Exclusive is false unless the unwrapped ad carries an Exclusive
                        // extension, and then the first one's value is used.
                        VastAdMeta(inLine?.extensions?.filterIsInstance<Extension.Exclusive>()?.firstOrNull()?.value ?: false)
                    }
                }
            }
        }
    }

    private val metaPromise: Deferred<AdMeta> by lazy {
        GlobalScope.async {
            val vastMetas = vastMetas.await()
            // Resolves only after every per-ad meta deferred is collected.
            vastMetas.fetchBestMetaAsync().await()
        }
    }

    @Volatile
    private var prepareStarted = false

    private val prepareAd: Deferred<HashMap<AdView, Ad.InLine>> by lazy {
        // Set before the async starts, and volatile, so release on the main thread sees it once
        // any caller has begun preparation.
        prepareStarted = true
        GlobalScope.async {
            // Keyed by view, so each creative gets its own entry; iteration, and thus play order,
            // follows insertion order, which is creative order.
            val adViews = LinkedHashMap<AdView, Ad.InLine>()
            // Ads are awaited in order, so views are built ad by ad; a null result from a failed
            // unwrap contributes no views.
            vastAds.forEach { deferredAdValue ->
                val ad = deferredAdValue.await() ?: return@forEach

                // In multi mode every creative with MRAID, VPAID or video content becomes its own
                // view.
                val availableCreatives = if (this@VASTHolderView.settings?.isMultiVastProcessing == true) {
                    ad.creatives
                        // remove creatives, not containing media
                        .filter { it.hasMRAID || it.hasVPAID || it.hasVideo }
                } else {
                    ad.creatives.mapToSingleCreativeList()
                }

                availableCreatives.forEach { creative ->
                    if (creative.hasVideo) {
                        val vastModel = makeVastVideoModel(ad, creative)
                        adViews[prepareVideoView(vastModel)] = ad
                    } else if (creative.hasMRAID) {
                        adViews[prepareMraidView(ad, creative)] = ad
                    } else if (creative.hasVPAID) {
                        val vpaidModel = makeVpaidModel(ad, creative)
                        adViews[prepareVPaidView(vpaidModel)] = ad
                    } else {
                        // Reachable only on the single-creative path, since the multi path filters
                        // such creatives out. No view is added for them.
                        multicast.invoke { it.onAdError(this@VASTHolderView) }
                    }
                }
            }
            // Each view maps back to its source ad, which launchVideo needs for listener
            // callbacks.
            adViews
        }
    }

    private val playPromise: Deferred<Unit> by lazy {
        GlobalScope.async {
            // Views play strictly one after another, because launchVideo suspends until each
            // finishes.
            val views =  getAllViews()
            for (view in views) {
                // Every view is launched with the ad it was prepared from.
                launchVideo(prepareAd.await().getValue(view), view)
            }
        }
    }

    /**
     * URL and metadata getters concatenate the per-view lists in play order.
     */
    override suspend fun getVastURL() = getAllViews().map { it.getVastURL() }.flatten()
    override suspend fun getCreativeURL() = getAllViews().map { it.getCreativeURL() }.flatten()
    /**
     * Total duration is the sum over views; for example, views of 15 and 30 give 45.
     */
    override suspend fun getAdDuration() = prepareAd.await().keys.sumOf { it.getAdDuration() }
    override suspend fun getCreativeMimetype() = getAllViews().map { it.getCreativeMimetype() }.flatten()
    override suspend fun getCreativeBannerId() = getAllViews().map { it.getCreativeBannerId() }.flatten()

    /**
     * Each ad is unwrapped in its own coroutine, starting at depth zero.
     */
    private fun fetchAdContentAsync(ad: Ad): Deferred<Ad.InLine?> = GlobalScope.async {
        unwrap(ad, 0)
    }

    private suspend fun unwrap(ad: Ad?, wrapperCount: Int): Ad.InLine? = when {
         // Depth counts wrappers already followed. Four wrappers followed by an InLine reach the
         // InLine at depth 4 and succeed. With five wrappers the call at depth 5 throws, the
         // depth-4 caller's catch handles it, and the result is null.
         wrapperCount >= 5 -> {
             throw Exception("Vast loading recursion")
         }

         ad is Ad.InLine -> {
             // Reported only for the final InLine, not for intermediate wrappers.
             settings?.vastProcessingListener?.endProcessingAd(adData = ad.mapAdToAdData(sessionId))
             ad
         }

         ad is Ad.Wrapper -> {
                settings?.vastProcessingListener?.gotWrapperAd(adData = ad.mapAdToAdData(sessionId))
                try {
                    val preparedUrl = ad.referenceUri.prepareUrl(settings?.valuesForMustaches, settings?.valuesForBrackets)
                    // Mustache and bracket values from settings are substituted into the wrapper
                    // URL before fetching.
                    val vastWrapperXml = NetworkManager.getData(preparedUrl, forceHttps = settings?.forceHttps == true, settings?.userAgent ?: "").await()

                    val wrapperVast = VAST.createFromXml(ad.referenceUri, vastWrapperXml)
                    // Only the first ad in the wrapper's response is followed.
                    val nextAd = wrapperVast.ads.firstOrNull()

                    if (nextAd != null) {
                        // The wrapper is combined into the fetched ad with its += operator before
                        // unwrapping continues.
                        nextAd += ad
                    } else {
                        // A null nextAd then makes the recursive call below return null.
                        settings?.vastProcessingListener?.gotNoBannerWhileUnwrap(ad.mapAdToAdData(sessionId))
                    }

                    // The recursive call is inside the try, so a depth overrun or a failure deeper
                    // down is caught here or at a deeper level, and it always ends in null, never
                    // an exception.
                    unwrap(nextAd, wrapperCount + 1)
                } catch (exception: Exception) {
                    settings?.vastProcessingListener?.gotErrorWhileUnwrap(ad.mapAdToAdData(sessionId), exception)
                    // Every error URI of the failing wrapper is pinged in its own IO coroutine;
                    // these requests are not awaited.
                    ad.errors.map { errorUri ->
                        Uri.parse(errorUri.prepareUrl(settings?.valuesForMustaches, settings?.valuesForBrackets))
                    }.forEach { preparedErrorUri ->
                        GlobalScope.launch(Dispatchers.IO) {
                            NetworkManager.touch(
                                preparedErrorUri,
                                forceHttps = settings?.forceHttps == true,
                                settings?.userAgent ?: ""
                            )
                        }
                    }
                    null
                }
         }

         else -> null
    }

    internal fun makeVpaidModel(ad: Ad.InLine, currentCreative: Creative.Linear): VPaidModel {
        // The creative must contain a VPAID media file, or first throws NoSuchElementException.
        val file = currentCreative.mediaFiles.first { it.fileType == FileType.VPAID }
        val fileUrl = file.url
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(size)
        val parameters = VPaidParameters(
            width = file.width.toInt(),
            height = file.height.toInt(),
            bitrate = file.bitrate,
            viewMode = VPaidViewMode.FULLSCREEN,
            environmentVariables = currentCreative.adParameters
        )

        return VPaidModel(
            content = fileUrl,
            contentType = file.mimeType,
            vastUrl = currentCreative.vastUrl,
            extensions = ad.extensions,
            videoClicks = currentCreative.videoClicks.toList(),
            impressions = ad.impression,
            parameters = parameters,
            trackingEvents = currentCreative.trackingEvents
        )
    }

    internal fun makeVastVideoModel(ad: Ad, currentCreative: Creative.Linear): VastVideoModel {
        val id = ad.ID
        // Picks the highest-bitrate video file; see getPreferredBitrateFile for the fallback.
        val video = getPreferredBitrateFile(currentCreative.mediaFiles)
        // Mime type comes from the file getPreferredBitrateFile picks.
        val mimeType = video.mimeType
        val fileUrl = video.url
        val vastTagUri = currentCreative.vastUrl
        val trackingEvent = currentCreative.trackingEvents
        val extensions = ad.extensions
        val impression = ad.impression
        val duration = currentCreative.duration
        val skipOffset = currentCreative.skipOffset
        val clicks = currentCreative.videoClicks
        val errors = ad.errors

        return VastVideoModel(
            id = id,
            mimeType = mimeType,
            fileUrl = fileUrl,
            vastTagUri = vastTagUri,
            trackingEvent = trackingEvent,
            extensions = extensions,
            impression = impression,
            duration = duration,
            skipOffset = skipOffset,
            clicks = clicks,
            errors = errors
        )
    }

    private fun getPreferredBitrateFile(
        files: List<MediaFile>,
        preferedBitrate: Double = Double.MAX_VALUE
    ): MediaFile {
        // Keeps VIDEO files below the limit and takes the highest bitrate: files at 500, 1200 and
        // 2500 give 2500. If none qualify, it takes the lowest-bitrate file of any type, and an
        // empty list throws at !!.
        return files.filter { it.fileType == FileType.VIDEO }
            .filter { it.bitrate < preferedBitrate }
            .maxByOrNull { it.bitrate }
            ?: files.minByOrNull { it.bitrate }!!
    }

    /**
     * Child video and VPAID views register this view as a delegate, so their events arrive here
     * and are re-sent to this view's own listeners with the child as argument.
     */
    override fun onAdStart(view: AdView) {
        multicast.invoke { it.onAdStart(view) }
    }

    override fun onAdFirstQuartile(view: AdView) {
        multicast.invoke { it.onAdFirstQuartile(view) }
    }

    override fun onAdMidpoint(view: AdView) {
        multicast.invoke { it.onAdMidpoint(view) }
    }

    override fun onAdThirdQuartile(view: AdView) {
        multicast.invoke { it.onAdThirdQuartile(view) }
    }

    override fun onAdFinished(view: AdView) {
        multicast.invoke { it.onAdFinished(view) }
    }

    private suspend fun prepareVPaidView(vpaidModel: VPaidModel): VPaidView {
        // Construction and prepare run on the main thread, since they create Android views.
        return withContext(Dispatchers.Main) {
            val vpaidView = VPaidView(context)
            vpaidView.multicast.addDelegate(this@VASTHolderView)
            settings?.let {
                vpaidView.prepare(vpaidModel, it)
            }
            vpaidView
        }
    }

    private suspend fun prepareVideoView(vastModel: VastVideoModel): VASTVideoView {
        return withContext(Dispatchers.Main) {
            val vastView = VASTVideoView(context)
            vastView.multicast.addDelegate(this@VASTHolderView)
            settings?.let {
                vastView.prepare(vastModel, it)
            }
            vastView
        }
    }

    private suspend fun prepareMraidView(ad: Ad.InLine, creative: Creative.Linear): MraidView {
        // The tag is fetched from the first media file's URL, always over HTTPS regardless of
        // settings.
        val fileUrl = creative.mediaFiles.first().url

        val mraidTagResponse =
            NetworkManager.getData(
                fileUrl,
                forceHttps = true,
                userAgent = settings?.userAgent ?: ""
            ).await()
        val mraidData = MraidData(
            tag = mraidTagResponse,
            tagUri = creative.vastUrl,
            extensions = ad.extensions
        )

        return withContext(Dispatchers.Main) {
            val mraid = MraidView(context)
            // settings must be a MraidSettings instance; anything else, including null, makes this
            // cast throw.
            mraid.prepare(mraidData, settings as MraidSettings)
            mraid
        }
    }

    private suspend fun launchVideo(ad: Ad.InLine, adView: AdView) {
        withContext(Dispatchers.Main) {
            when (adView) {
                is VASTVideoView -> {
                    // Only one child is shown at a time; the previous view is removed before the
                    // next is added.
                    this@VASTHolderView.removeAllViews()
                    this@VASTHolderView.addView(adView)
                }

                is MraidView -> {
                    this@VASTHolderView.removeAllViews()
                    this@VASTHolderView.addView(adView)
                }

                is VPaidView -> {
                    this@VASTHolderView.removeAllViews()
                    this@VASTHolderView.addView(adView)
                }
            }

            // The listener calls bracket playback: endPlayingAd fires after play returns, then the
            // view is released at once.
            settings?.vastProcessingListener?.startPlayingAd(ad.mapAdToAdData(sessionId))
            adView.play()
            settings?.vastProcessingListener?.endPlayingAd(ad.mapAdToAdData(sessionId))
            adView.release()
        }
    }

    /**
     * Nothing is fetched ahead of time; loading starts only when getMeta, getAllViews or play
     * first touches the lazy chain.
     */
    override fun beginCaching() {}
}
