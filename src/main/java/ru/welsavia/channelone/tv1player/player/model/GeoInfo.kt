package ru.welsavia.channelone.tv1player.player.model

/**
 * Where the viewer is, as far as the host knows. An empty country means unknown, and an unknown
 * country is never geo-blocked.
 */
data class GeoInfo(
    val countryCode: String
) {
    val isEmpty: Boolean
        get() = countryCode.isBlank()

    companion object {
        @JvmStatic
        fun createEmptyGeoInfo(): GeoInfo = GeoInfo("")
    }
}
