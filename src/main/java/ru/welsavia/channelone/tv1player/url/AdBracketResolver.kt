package ru.welsavia.channelone.tv1player.url

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

/**
 * Fills the VAST macros in square brackets ([CACHEBUSTING], [TIMESTAMP]) of ad addresses.
 * Unknown macros are left for the ad server.
 */
class AdBracketResolver {

    fun prepareUrl(url: String): String {
        var result = url
        values().forEach { (key, value) ->
            result = result.replace(key, Uri.encode(value ?: ""), ignoreCase = true)
        }
        return result
    }

    /**
     * Values the ad engine uses for the macros of the addresses it calls itself; read at each
     * call.
     */
    fun getParamsFormAdEngine(): () -> Map<String, String?> = { values() }

    private fun values(): Map<String, String?> = mapOf(
        CACHEBUSTING to Random.nextInt(10_000_000, 100_000_000).toString(),
        TIMESTAMP to isoNow()
    )

    private fun isoNow(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    private companion object {
        const val CACHEBUSTING = "[CACHEBUSTING]"
        const val TIMESTAMP = "[TIMESTAMP]"
    }
}
