/*
 * Records a close by mapping the held viewer to PREROLL ad data and reporting it to the player.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.valvoro.ctc_android_adsdk.AdViewer

internal class PreRollCloseTracking(
    private val player: ModernValvoroTVPlayer,
    private val currentAd: AdViewer
) {

    suspend fun run() {
        val adData = player.mapAdViewerToAdData(currentAd, AdType.PREROLL)
        // A close is reported as the same creative skip event as a skip.
        player.trackCreativeSkip(adData)
    }

}
