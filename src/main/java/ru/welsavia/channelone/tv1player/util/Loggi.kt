package ru.welsavia.channelone.tv1player.util

import android.util.Log

/**
 * Logging of the player library, under one tag unless the caller names its own.
 */
object Loggi {
    private const val TAG = "ValvoroPlayer"

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun i(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun w(message: String) {
        Log.w(TAG, message)
    }
}
