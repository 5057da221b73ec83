/*
 * Wraps a suspending call to the player's showMidRollIfNeed for one ad and the start time of its
 * slot.
 */
package ru.welsavia.channelone.tv1player.player

import kotlin.jvm.internal.Ref
import ru.valvoro.ctc_android_adsdk.AdViewer

internal class MidRollShowAction(
    private val player: ModernValvoroTVPlayer,
    private val currentAd: AdViewer,
    private val initialTimeForAdSec: Ref.LongRef,
    private val startMidRollSlotTime: Long
) {
    /**
     * Reads initialTimeForAdSec.element when invoked, not when constructed, so it sees any later
     * change to the shared ref.
     */
    suspend operator fun invoke() {
        player.showMidRollIfNeed(currentAd, initialTimeForAdSec.element, startMidRollSlotTime)
    }
}
