package ru.valvoro.ctc_android_adsdk.adSettings

import android.content.Context
import android.view.ViewGroup
import ru.valvoro.models.FileType

/**
 * The settings a player gives an AdViewer: they serve every kind of ad view (VAST video, VPAID,
 * MRAID, Yandex instream) and say where and how the ads are shown.
 *
 * @param adWindowProducer the container the ad views are put in while they play
 * @param contextProducer the context ad views are made with
 * @param useMultiVast show every creative of an ad on its own
 * @param skippable the skip button may be offered
 * @param initAdConfirmation asks before leaving for the advertiser; null goes without asking
 * @param onURLClick opens an advertiser's page; null uses an ACTION_VIEW intent
 * @param getLowPriorityCustomParams the values of the {{...}} placeholders, read for each URL
 * @param getMidPriorityCustomParams the values of the [...] placeholders, read for each URL
 * @param mUserAgent the User-Agent of ad requests
 * @param isSoftwareAdRender draw ad video on a TextureView
 */
class ComplexSettings(
    val adWindowProducer: () -> ViewGroup,
    val contextProducer: () -> Context,
    override val isTvPlayer: Boolean,
    override val vastProcessingListener: VastProcessingListener?,
    useMultiVast: Boolean,
    vastViewOverlayTrackingListener: VastViewOverlayTrackingListener?,
    override val skippable: Boolean,
    initAdConfirmation: ((() -> Unit) -> Unit)?,
    override val vastViewOverlayProducer: (() -> VastViewOverlay)?,
    onURLClick: ((String) -> Unit)?,
    private val getLowPriorityCustomParams: () -> Map<String, String?>,
    private val getMidPriorityCustomParams: () -> Map<String, String?>,
    mUserAgent: String,
    isSoftwareAdRender: Boolean
) : VastSettings, MraidSettings {

    override val isMultiVastProcessing: Boolean = useMultiVast
    override val vastTrackingListener: VastViewOverlayTrackingListener? = vastViewOverlayTrackingListener
    override val adShowConfirmation: ((() -> Unit) -> Unit)? = initAdConfirmation ?: { goTo -> goTo() }
    override val showUrlHandler: ((String) -> Unit)? = onURLClick
    override val userAgent: String = mUserAgent
    override val isSoftwareRender: Boolean = isSoftwareAdRender

    /** Ad addresses are used as the ad server gives them. */
    override val forceHttps: Boolean = false

    /** Video, VPAID and MRAID can all be shown. */
    override val fileTypes: List<FileType> = listOf(FileType.VIDEO, FileType.VPAID, FileType.MRAID)

    override val valuesForMustaches: Map<String, String?>
        get() = getLowPriorityCustomParams()

    override val valuesForBrackets: Map<String, String?>
        get() = getMidPriorityCustomParams()
}
