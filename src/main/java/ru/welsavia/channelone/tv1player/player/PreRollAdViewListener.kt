/*
 * Tracks the progress of one pre-roll ad and asks the player to preload the next pre-roll from
 * preRollAdViewers when the quartile reached matches the quartile set in adPlayerSettings. Each
 * callback checks a distinct AdQuartile value, so that setting chooses the trigger point.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdQuartile
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.ctc_android_adsdk.view.AdViewListener
import ru.valvoro.interfaces.AdView

/**
 * currentAd is the pre-roll viewer now playing. It is handed to preloadNextAd with the view that
 * reported progress.
 */
internal class PreRollAdViewListener(
    private val player: ModernValvoroTVPlayer,
    private val currentAd: AdViewer
) : AdViewListener {

    override fun onAdFirstQuartile(view: AdView) {
        if (player.adPlayerSettings.adQuartile == AdQuartile.FIRST) {
            player.preloadNextAd(currentAd, view, player.preRollAdViewers, AdType.PREROLL)
        }
    }

    override fun onAdMidpoint(view: AdView) {
        if (player.adPlayerSettings.adQuartile == AdQuartile.SECOND) {
            player.preloadNextAd(currentAd, view, player.preRollAdViewers, AdType.PREROLL)
        }
    }

    override fun onAdThirdQuartile(view: AdView) {
        if (player.adPlayerSettings.adQuartile == AdQuartile.THIRD) {
            player.preloadNextAd(currentAd, view, player.preRollAdViewers, AdType.PREROLL)
        }
    }
}
