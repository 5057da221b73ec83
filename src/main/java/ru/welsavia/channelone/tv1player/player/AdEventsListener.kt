package ru.welsavia.channelone.tv1player.player

/**
 * Events of the ad that is playing, for the host.
 */
interface AdEventsListener {
    fun onBuffering(isBuffering: Boolean)

    /**
     * Called as the ad plays, with its current position in seconds.
     */
    fun heartbeat(durationSec: Int)
}
