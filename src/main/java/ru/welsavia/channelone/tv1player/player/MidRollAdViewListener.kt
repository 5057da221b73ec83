/*
 * Listens to the progress of one mid-roll ad and asks the player to preload the next mid-roll from
 * its midRollAdViewers once playback reaches the quartile set in adPlayerSettings. Each callback
 * checks a different AdQuartile value, so that one setting decides which progress point starts the
 * preload.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdQuartile
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.ctc_android_adsdk.view.AdViewListener
import ru.valvoro.interfaces.AdView

/**
 * currentAd is the viewer playing this ad. It is passed to preloadNextAd together with the view
 * that reported the progress.
 */
internal class MidRollAdViewListener(
    private val player: ModernValvoroTVPlayer,
    private val currentAd: AdViewer
) : AdViewListener {

    override fun onAdFirstQuartile(view: AdView) {
        if (player.adPlayerSettings.adQuartile == AdQuartile.FIRST) {
            player.preloadNextAd(currentAd, view, player.midRollAdViewers, AdType.MIDROLL)
        }
    }

    override fun onAdMidpoint(view: AdView) {
        if (player.adPlayerSettings.adQuartile == AdQuartile.SECOND) {
            player.preloadNextAd(currentAd, view, player.midRollAdViewers, AdType.MIDROLL)
        }
    }

    override fun onAdThirdQuartile(view: AdView) {
        if (player.adPlayerSettings.adQuartile == AdQuartile.THIRD) {
            player.preloadNextAd(currentAd, view, player.midRollAdViewers, AdType.MIDROLL)
        }
    }

}
