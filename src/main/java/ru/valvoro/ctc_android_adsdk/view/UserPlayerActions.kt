package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.ctc_android_adsdk.adSettings.VastViewGoToContext

/**
 * What the viewer can do with the ad a player item shows.
 */
interface UserPlayerActions {
    /** Only the active item listens to the player. */
    var isActive: Boolean

    fun resume()

    fun pause()

    fun goto(context: VastViewGoToContext)

    fun close()

    fun skip()

    /** Stops and frees the player. */
    fun reset()
}
