package ru.welsavia.channelone.tv1player.api

/**
 * Told about failures of the player's secondary services (restrictions, ad schedule). These do
 * not stop playback; the player keeps its last known state and asks again later.
 */
interface SecondaryApiErrorListener {
    fun onSecondaryApiError(url: String, error: Throwable)
}
