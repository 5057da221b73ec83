package ru.welsavia.channelone.tv1player.util

import android.os.SystemClock

object TimeUtils {

    /**
     * Runs the block and returns how long it took in whole seconds (rounded down).
     */
    inline fun measureTimeInSec(block: () -> Unit): Long {
        val start = SystemClock.elapsedRealtime()
        block()
        return (SystemClock.elapsedRealtime() - start) / 1000L
    }
}
