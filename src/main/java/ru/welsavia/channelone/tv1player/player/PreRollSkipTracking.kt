/*
 * Records a skip by mapping the held viewer to PREROLL ad data and reporting it to the player.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.valvoro.ctc_android_adsdk.AdViewer

internal class PreRollSkipTracking(
    private val player: ModernValvoroTVPlayer,
    private val currentAd: AdViewer
) {

    suspend fun run() {
        val adData = player.mapAdViewerToAdData(currentAd, AdType.PREROLL)
        // The same skip call is made when the ad is closed.
        player.trackCreativeSkip(adData)
    }

}
