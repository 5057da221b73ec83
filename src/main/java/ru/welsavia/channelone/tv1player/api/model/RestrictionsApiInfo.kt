package ru.welsavia.channelone.tv1player.api.model

/**
 * Where the broadcast restrictions (blackouts, ad bans) are read from, what replaces restricted
 * content and how often the restrictions are read again (ms).
 */
data class RestrictionsApiInfo(
    val restrictionsApiUrl: String,
    val restrictionsApiUrls: List<String>,
    val restrictionsReplacementUrl: String,
    val refreshPeriod: Long
) {
    /**
     * True when there is at least one address to read restrictions from.
     */
    val isValid: Boolean
        get() = restrictionsApiUrl.isNotBlank() || restrictionsApiUrls.any { it.isNotBlank() }
}
