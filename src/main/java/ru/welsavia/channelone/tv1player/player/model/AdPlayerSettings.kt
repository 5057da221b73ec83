package ru.welsavia.channelone.tv1player.player.model

import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour

/**
 * How the player runs its ad slots.
 *
 * @param onURLClick opens an advertiser's link; null leaves it to the ad SDK
 */
data class AdPlayerSettings(
    val adQuartile: AdQuartile = AdQuartile.SECOND,
    val midrollSlotDurationBehaviour: MidrollSlotDurationBehaviour = MidrollSlotDurationBehaviour.SKIP_AD,
    val isMidrollSkippable: Boolean = false,
    val isUseMultiVast: Boolean = true,
    val onURLClick: ((String) -> Unit)? = null
)
