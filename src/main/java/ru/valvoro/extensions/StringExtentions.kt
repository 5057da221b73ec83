package ru.valvoro.extensions

import android.net.Uri
import android.os.Build
import android.text.Html
import java.net.URLDecoder

/**
 * Mustaches are filled first. Uri.encode turns '[' and ']' in the values into %5B and %5D, so the
 * bracket pass cannot strip them.
 */
internal fun String.prepareUrl(
    valuesForMustaches: Map<String, String?>?,
    valuesForBrackets: Map<String, String?>?
): String = processMustaches(valuesForMustaches)
    .processBrackets(valuesForBrackets)

/**
 * Входящий URL обрабатывается по мустачам --
 *  * [valuesForMustaches] заполняет мустач соответствующей переменной
 *  * если значение переменной не задано, вся переменная удаляется
 */
internal fun String.processMustaches(
    valuesForMustaches: Map<String, String?>?
): String {
    var value = this
    // A null or empty map returns the URL unchanged, and any unfilled {{...}} placeholders stay in
    // it.
    if (!valuesForMustaches.isNullOrEmpty()) {
        valuesForMustaches.forEach { (key, newValue) ->
            val completeValue: String = Uri.encode(newValue) ?: ""
            // Keys are matched literally and case-insensitively, so each key must spell out the
            // whole placeholder text it replaces.
            value = value.replace(key, completeValue, true)
        }

        // Все не найденные мусташи в запросе будут заменены на пустое значение
        value = "\\{\\{.*?\\}\\}".toRegex().replace(value, "")
    }

    return value
}

/**
 * Входящий URL обрабатывается по квадратным скобкам --
 *  * [valuesForBrackets] заполняет скобки соответствующей переменной
 *  * если значение переменной не задано, вся переменная удаляется
 */
internal fun String.processBrackets(
    valuesForBrackets: Map<String, String?>?
): String {
    var value = this

    // A null or empty map returns the URL unchanged, and any unfilled [...] placeholders stay in
    // it.
    if (!valuesForBrackets.isNullOrEmpty()) {
        valuesForBrackets.forEach { (key, newValue) ->
            val completeValue: String = Uri.encode(newValue) ?: ""
            value = value.replace(key, completeValue, true)
        }
        // Все не найденные значения для скобок в запросе будут заменены на пустое значение
        value = "\\[.*?\\]".toRegex().replace(value, "")
    }

    return value
}

internal fun String.decodeHtmlEntities(): String {
    // FROM_HTML_MODE_LEGACY exists only from API 24 (N). Older devices use the one-argument
    // overload.
    val isNew = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    val text = if (isNew) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(this)
    }
    return text.toString()
}

internal fun String.decodeUrlSymbols(): String {
    // '+' decodes to a space. A malformed %-sequence throws IllegalArgumentException.
    return URLDecoder.decode(this, "utf-8")
}
