package ru.welsavia.channelone.tv1player.tracker.internal.model

import kotlin.random.Random

/**
 * Random values for the {{random}} and {{pr}} placeholders.
 */
object MustacheUtils {

    /**
     * A new unsigned 32-bit random number at each read.
     */
    val randomU32Int: String
        get() = Random.nextLong(0L, 1L shl 32).toString()

    /**
     * The session's page random: drawn once per process and the same for every slot.
     */
    val PR: String = Random.nextLong(0L, 1L shl 32).toString()
}
