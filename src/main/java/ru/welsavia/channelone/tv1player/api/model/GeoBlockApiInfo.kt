package ru.welsavia.channelone.tv1player.api.model

/**
 * Countries the stream may or may not be shown in, and what to show instead. With an empty
 * allowed list every country not forbidden is allowed.
 */
data class GeoBlockApiInfo(
    val allowedCountries: List<String>?,
    val forbiddenCountries: List<String>?,
    val geoRestrictionsReplacementMimeType: String?,
    val geoRestrictionsReplacementUrl: String?
) {
    fun isBlocked(countryCode: String): Boolean {
        if (countryCode.isBlank()) return false
        if (forbiddenCountries.orEmpty().any { it.equals(countryCode, ignoreCase = true) }) return true
        val allowed = allowedCountries.orEmpty()
        return allowed.isNotEmpty() && allowed.none { it.equals(countryCode, ignoreCase = true) }
    }
}
