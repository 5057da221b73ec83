package ru.welsavia.channelone.tv1player.entities

/**
 * Video quality the viewer can pick. Auto lets the adaptive selection choose; the others pin
 * the lowest, a middle or the highest rendition of the stream.
 */
sealed class Quality {
    object Auto : Quality()
    object Low : Quality()
    object Middle : Quality()
    object High : Quality()
}
