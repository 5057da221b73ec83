/*
 * Merges linear creatives into one: the first with video, VPAID or MRAID takes each other creative
 * via +=; with no such creative, the result is empty.
 */
package ru.valvoro.extensions

import ru.valvoro.models.Creative.Linear

internal fun List<Linear>.mapToSingleCreativeList(): List<Linear> {
    val linearCreatives = this.toMutableList()
    if (this.isNotEmpty()) {
        val mainCreative =
            linearCreatives.firstOrNull {
                it.hasVideo || it.hasVPAID || it.hasMRAID
            } ?: return listOf()

        // Removed first so the loop never merges the main creative into itself.
        linearCreatives.remove(mainCreative)

        for (creative in linearCreatives) {
            mainCreative += creative
        }
        return listOf(mainCreative)
    }

    return emptyList()
}
