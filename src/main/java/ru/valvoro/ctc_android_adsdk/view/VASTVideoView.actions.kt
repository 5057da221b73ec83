package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.ctc_android_adsdk.adSettings.VastViewGoToContext
import ru.valvoro.models.Extension
import ru.valvoro.models.TrackingEvent
import ru.valvoro.models.VastVideoModel

/*
 * The steps of VASTVideoView's player item that run at points of the ad's playback or after the
 * viewer's actions. A running playAd waits on the item's channel; completeAd, skipAd, closeAd and
 * reportError end it.
 */

//region overlay state

internal fun updateIsLoading(view: VASTVideoView, isLoading: Boolean) {
    view.vastViewOverlay?.isLoading(isLoading)
    view.settings?.vastTrackingListener?.onBuffering(isLoading)
}

/**
 * Settings that do not allow skipping keep the skip button hidden.
 */
internal fun updateCanSkip(view: VASTVideoView, canSkip: Boolean) {
    view.vastViewOverlay?.canSkip(canSkip && view.settings?.skippable != false)
}

internal fun updateCanClose(view: VASTVideoView, canClose: Boolean) {
    view.vastViewOverlay?.canClose(canClose)
}

internal fun updateCanGoToByLabel(view: VASTVideoView, canGoTo: Boolean) {
    view.vastViewOverlay?.canGoto(canGoTo)
}

//endregion

//region listener notifications

/**
 * A skipped ad is finished for the listeners.
 */
internal fun skipNotification(view: VASTVideoView): (AdViewListener) -> Unit = { it.onAdFinished(view) }

/**
 * A closed ad is finished for the listeners.
 */
internal fun closeNotification(view: VASTVideoView): (AdViewListener) -> Unit = { it.onAdFinished(view) }

internal fun errorNotification(view: VASTVideoView): (AdViewListener) -> Unit = { it.onAdError(view) }

//endregion

//region playback

/**
 * Prepares the player for the item's model and plays it; returns when the ad has ended (played,
 * skipped, closed or failed). Without a player in the layout there is nothing to play.
 */
internal suspend fun playAd(item: VASTVideoView.PlayerItem) {
    val player = item.player ?: return
    item.preparePlayerForNewAd()
    player.play()
    item.channel.receive()
}

internal suspend fun completeAd(item: VASTVideoView.PlayerItem, view: VASTVideoView) {
    view.multicast.invoke { it.onAdFinished(view) }
    item.channel.send(true)
}

internal suspend fun skipAd(view: VASTVideoView) {
    view.playerItem?.channel?.send(false)
}

internal suspend fun closeAd(view: VASTVideoView) {
    view.playerItem?.channel?.send(false)
}

internal suspend fun reportError(item: VASTVideoView.PlayerItem) {
    item.channel.send(false)
}

//endregion

//region points of the playback

internal fun quarterPoint(item: VASTVideoView.PlayerItem, view: VASTVideoView) {
    item.track(TrackingEvent.EventType.firstQuartile)
    view.multicast.invoke { it.onAdFirstQuartile(view) }
}

internal fun halfPoint(item: VASTVideoView.PlayerItem, view: VASTVideoView) {
    item.track(TrackingEvent.EventType.midpoint)
    view.multicast.invoke { it.onAdMidpoint(view) }
}

internal fun threeQuarterPoint(item: VASTVideoView.PlayerItem, view: VASTVideoView) {
    item.track(TrackingEvent.EventType.thirdQuartile)
    view.multicast.invoke { it.onAdThirdQuartile(view) }
}

/**
 * Runs on every time update: moves the countdown. A model without a Duration counts down from
 * the length the player found.
 */
internal fun endPoint(view: VASTVideoView, model: VastVideoModel) {
    val player = view.playerItem?.player ?: return
    val total = if (model.creativeDuration > 0) model.creativeDuration else player.totalTime
    view.updateCounter(player.currentTime, total)
}

/**
 * The VAST skipoffset is reached.
 */
internal fun skipOffsetPoint(item: VASTVideoView.PlayerItem) {
    item.canSkip = true
}

/**
 * The skipTime extension's time is reached.
 */
internal fun skipTimePoint(item: VASTVideoView.PlayerItem) {
    item.canSkip = true
}

/**
 * The skipTime2 extension's time is reached: the ad may be closed.
 */
internal fun skipTime2Point(item: VASTVideoView.PlayerItem) {
    item.canClose = true
}

internal fun fiveSecondPoint(item: VASTVideoView.PlayerItem, extension: Extension.FiveSecondPoint) {
    extension.value?.let { item.hitUrl(it) }
}

/**
 * The startTime extension's time is reached: the link label becomes active.
 */
internal fun startTimePoint(item: VASTVideoView.PlayerItem) {
    item.canGoToByLabel = true
}

//endregion

/**
 * What runs when the viewer confirms going to the advertiser. By then the ad may have ended and its
 * view gone from the window; then nothing is opened.
 */
internal fun goToConfirmation(
    item: VASTVideoView.PlayerItem,
    goToContext: VastViewGoToContext,
    view: VASTVideoView
): () -> Unit = {
    if (view.isAttachedToWindow) {
        item.openAd(goToContext)
    }
}
