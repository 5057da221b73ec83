package ru.welsavia.channelone.tv1player.url

import android.net.Uri

/**
 * Fills the {{...}} placeholders of ad addresses and ad parameters. customMetadata holds further
 * placeholders (keys as written, e.g. {{valvoro_slug}}) with their values.
 */
class AdMustacheResolver(private val customMetadata: Map<String?, String?>) {

    /**
     * Placeholders left without a value are removed from the address.
     */
    fun prepareUrl(url: String, randomUInt: String, prUInt: String): String {
        var result = url
        values(randomUInt, prUInt).forEach { (key, value) ->
            result = result.replace(key, Uri.encode(value ?: ""), ignoreCase = true)
        }
        return UNFILLED.replace(result, "")
    }

    /**
     * The same filling for ad network parameters, whose values are not addresses and so are not
     * url-encoded.
     */
    fun prepareParamsList(params: Map<String, String>, randomUInt: String, prUInt: String): Map<String, String> {
        val values = values(randomUInt, prUInt)
        return params.mapValues { (_, param) ->
            var result = param
            values.forEach { (key, value) -> result = result.replace(key, value ?: "", ignoreCase = true) }
            UNFILLED.replace(result, "")
        }
    }

    /**
     * Values the ad engine uses for the placeholders of the addresses it calls itself (wrappers,
     * trackers). They are read at each call, so the timestamp is current.
     */
    fun getParamsFormAdEngine(randomUInt: String, prUInt: String): () -> Map<String, String?> =
        { values(randomUInt, prUInt) }

    private fun values(randomUInt: String, prUInt: String): Map<String, String?> {
        val values = LinkedHashMap<String, String?>()
        customMetadata.forEach { (key, value) -> if (key != null) values[key] = value }
        values[Mustache.RANDOM.getMustacheKey()] = randomUInt
        values[Mustache.PR.getMustacheKey()] = prUInt
        values[Mustache.TIMESTAMP.getMustacheKey()] = System.currentTimeMillis().toString()
        return values
    }

    private companion object {
        val UNFILLED = Regex("\\{\\{.*?\\}\\}")
    }
}
