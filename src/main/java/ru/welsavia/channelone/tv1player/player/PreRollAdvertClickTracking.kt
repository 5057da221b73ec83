/*
 * Reports an advert click to the player after the player turns the held ad viewer into ad data.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.valvoro.ctc_android_adsdk.AdViewer

internal class PreRollAdvertClickTracking(
    private val player: ModernValvoroTVPlayer,
    private val currentAd: AdViewer
) {

    suspend fun run() {
        // The type is always PREROLL here, whatever the viewer holds.
        val adData = player.mapAdViewerToAdData(currentAd, AdType.PREROLL)
        player.trackAdvertClick(adData)
    }

}
