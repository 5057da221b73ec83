package ru.welsavia.channelone.tv1player.p2p

/**
 * Told when the stream player runs out of media, so the peer-to-peer delivery can favour the CDN
 * until the buffer recovers.
 */
interface TeleportBufferingListener {
    fun onBuffering()
}
