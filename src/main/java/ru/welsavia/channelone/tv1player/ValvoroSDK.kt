package ru.welsavia.channelone.tv1player

import android.content.Context

/**
 * Process-wide entry point of the player library. init() must run (from Application.onCreate)
 * before a player is built: the player's network clients take their cache folder from the context
 * kept here.
 */
object ValvoroSDK {

    private var instance: Context? = null

    /**
     * Keeps the application context, so no Activity is held by the static field.
     */
    @JvmStatic
    fun init(context: Context) {
        instance = context.applicationContext ?: context
    }

    /**
     * The context given to init(), or null before init().
     */
    @JvmStatic
    fun getInstance(): Context? = instance
}
