package ru.welsavia.channelone.tv1player.player

import java.util.Queue
import kotlin.jvm.internal.Ref
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.interfaces.AdView
import ru.welsavia.channelone.tv1player.player.model.AdType

/*
 * The pieces of work ModernValvoroTVPlayer hands to its slot loops and overlay listeners; each
 * one is a class of its own (PreRollPrepare, MidRollShowAction, ...).
 */

/**
 * Loading of an ad before it is shown, for measureAdLoadingTime.
 */
internal fun preRollLoadingBlock(currentAd: AdViewer): suspend () -> Unit = PreRollPrepare(currentAd)::run

internal fun midRollLoadingBlock(currentAd: AdViewer): suspend () -> Unit = MidRollPrepare(currentAd)::run

internal fun pauseRollLoadingBlock(currentAd: AdViewer): suspend () -> Unit = PauseRollPrepare(currentAd)::run

internal fun ModernValvoroTVPlayer.preRollAdViewListener(currentAd: AdViewer) = PreRollAdViewListener(this, currentAd)

internal fun ModernValvoroTVPlayer.midRollAdViewListener(currentAd: AdViewer) = MidRollAdViewListener(this, currentAd)

internal fun ModernValvoroTVPlayer.pauseRollAdViewListener(currentAd: AdViewer) = PauseRollAdViewListener(this, currentAd)

/**
 * Shows one midroll within the time left in the slot.
 */
internal suspend fun ModernValvoroTVPlayer.tryShowMidRollSlotBlock(
    currentAd: AdViewer,
    availableTimeSec: Long,
    startMidRollSlotTime: Long
) {
    val timeForAd = Ref.LongRef()
    timeForAd.element = availableTimeSec
    MidRollShowAction(this, currentAd, timeForAd, startMidRollSlotTime)()
}

internal suspend fun ModernValvoroTVPlayer.preloadNextAdTask(
    ad: AdViewer,
    view: AdView,
    adQueue: Queue<AdViewer>,
    adType: AdType
) {
    PreloadNextAdCaching(ad, view, adQueue, this, adType).run()
}

/**
 * Overlay actions on a preroll; the viewer may already be gone (null) when the action runs, and
 * then there is nothing to report.
 */
internal suspend fun ModernValvoroTVPlayer.preRollGoTo(currentAd: AdViewer?) {
    currentAd?.let { PreRollAdvertClickTracking(this, it).run() }
}

internal suspend fun ModernValvoroTVPlayer.preRollOnClose(currentAd: AdViewer?) {
    currentAd?.let { PreRollCloseTracking(this, it).run() }
}

internal suspend fun ModernValvoroTVPlayer.preRollOnSkip(currentAd: AdViewer?) {
    currentAd?.let { PreRollSkipTracking(this, it).run() }
}
