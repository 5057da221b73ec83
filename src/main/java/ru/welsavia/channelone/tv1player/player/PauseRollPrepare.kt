/*
 * Only suspends while the held ad viewer prepares its ad.
 */
package ru.welsavia.channelone.tv1player.player

import ru.valvoro.ctc_android_adsdk.AdViewer

internal class PauseRollPrepare(
    private val currentAd: AdViewer
) {

    suspend fun run() {
        currentAd.prepareAd()
    }

}
