/*
 * Starts caching the creative view due after the one just shown, taken from the same ad or from
 * the ad at the head of the queue.
 */
package ru.welsavia.channelone.tv1player.player

import java.util.Queue

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.interfaces.AdView

internal class PreloadNextAdCaching(
    private val ad: AdViewer,
    private val view: AdView,
    private val adQueue: Queue<AdViewer>,
    private val player: ModernValvoroTVPlayer,
    private val adType: AdType
) {

    suspend fun run() {
        try {
            val allViews = ad.getAllViews()
            // пробуем закешить следующий creative-view
            val currentViewIndex = allViews.indexOf(view)
            // -1 (view not found) is treated like the last view; with three views, index 2 is
            // last.
            if (currentViewIndex == -1 || currentViewIndex == allViews.size - 1) {
                // был последний показанный view пачки, нужно закешить первый view следующей пачки
                val nextAd = adQueue.peek()
                player.measureAdLoadingTime {
                    nextAd?.prepareAd()
                }
                nextAd?.getAllViews()?.firstOrNull()?.beginCaching()
            } else {
                // ещё не все creativeView показаны, кешируем следующий
                allViews[currentViewIndex + 1].beginCaching()
            }
        } catch (e: Exception) {
            // Failures here, even from the next ad, are reported against the current ad.
            player.trackCreativeError(player.mapAdViewerToAdData(ad, adType), e)
        }
    }

}
