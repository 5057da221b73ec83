package ru.welsavia.channelone.tv1player.url

/**
 * Placeholders ({{name}}) that ad and tracking addresses may contain.
 */
enum class Mustache(private val key: String) {
    /** a new random unsigned 32-bit number for each request */
    RANDOM("random"),
    /** a random number that stays the same for the whole session (page random) */
    PR("pr"),
    /** current time, epoch ms */
    TIMESTAMP("timestamp"),
    /** the channel's slug from the configuration */
    VALVORO_SLUG("valvoro_slug");

    /**
     * The placeholder as it is written in an address, e.g. {{random}}.
     */
    fun getMustacheKey(): String = "{{$key}}"
}
