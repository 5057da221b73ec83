/*
 * Tracks the progress of one pause-roll ad and asks the player to preload the next pause-roll from
 * pauseRollAdViewers when the quartile reached matches the quartile set in adPlayerSettings. Each
 * callback checks its own AdQuartile value, so the setting picks which progress point triggers the
 * preload.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdQuartile
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.ctc_android_adsdk.view.AdViewListener
import ru.valvoro.interfaces.AdView

/**
 * currentAd is the pause-roll viewer playing now. It is passed along so the player can tell which
 * ad the preload follows.
 */
internal class PauseRollAdViewListener(
    private val player: ModernValvoroTVPlayer,
    private val currentAd: AdViewer
) : AdViewListener {

    override fun onAdFirstQuartile(view: AdView) {
        if (player.adPlayerSettings.adQuartile == AdQuartile.FIRST) {
            player.preloadNextAd(currentAd, view, player.pauseRollAdViewers, AdType.PAUSEROLL)
        }
    }

    override fun onAdMidpoint(view: AdView) {
        if (player.adPlayerSettings.adQuartile == AdQuartile.SECOND) {
            player.preloadNextAd(currentAd, view, player.pauseRollAdViewers, AdType.PAUSEROLL)
        }
    }

    override fun onAdThirdQuartile(view: AdView) {
        if (player.adPlayerSettings.adQuartile == AdQuartile.THIRD) {
            player.preloadNextAd(currentAd, view, player.pauseRollAdViewers, AdType.PAUSEROLL)
        }
    }
}
