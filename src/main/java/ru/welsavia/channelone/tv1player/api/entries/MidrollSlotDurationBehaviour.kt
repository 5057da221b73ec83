package ru.welsavia.channelone.tv1player.api.entries

/**
 * What a midroll slot does with an ad longer than the time left in the slot.
 */
enum class MidrollSlotDurationBehaviour {
    /** skip that ad and try the next one of the slot */
    SKIP_AD,
    /** drop the rest of the slot and return to the stream */
    END_SLOT
}
