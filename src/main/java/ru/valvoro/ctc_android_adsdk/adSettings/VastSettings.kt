package ru.valvoro.ctc_android_adsdk.adSettings

import ru.valvoro.models.FileType

/**
 * Settings of the VAST views (VASTHolderView, VASTVideoView, VPaidView, YandexInstreamView).
 */
interface VastSettings : AdSettings {
    val vastProcessingListener: VastProcessingListener?

    val vastTrackingListener: VastViewOverlayTrackingListener?

    /** The kinds of media file the player may show; an ad with none of them has no banner. */
    val fileTypes: List<FileType>

    /** Every creative of an ad is shown on its own, instead of all merged into the first. */
    val isMultiVastProcessing: Boolean

    /** Values for the {{...}} placeholders of tracker URLs, keyed by the whole placeholder. */
    val valuesForMustaches: Map<String, String?>?

    /** Values for the [...] placeholders of tracker URLs, keyed by the whole placeholder. */
    val valuesForBrackets: Map<String, String?>?

    /** On a TV the link label cannot be pointed at, so going to the advertiser by it is off. */
    val isTvPlayer: Boolean

    /** Opens an advertiser's page; null opens it with an ACTION_VIEW intent. */
    val showUrlHandler: ((String) -> Unit)?

    /** Asks the viewer before leaving for the advertiser and runs the given action on yes; with null the viewer cannot leave. */
    val adShowConfirmation: ((() -> Unit) -> Unit)?

    /** Makes the overlay of each video ad; null uses the SDK's own. */
    val vastViewOverlayProducer: (() -> VastViewOverlay)?

    /** Video is drawn on a TextureView instead of a SurfaceView. */
    val isSoftwareRender: Boolean

    /** The skip button may be offered at all. */
    val skippable: Boolean
}
