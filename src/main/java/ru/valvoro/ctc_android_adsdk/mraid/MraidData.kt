package ru.valvoro.ctc_android_adsdk.mraid

import ru.valvoro.models.Extension

/**
 * An MRAID ad to show: its HTML tag, the address it came from (the page's base URL) and the
 * extensions of its VAST ad, if it came through one.
 */
class MraidData(
    val tag: String,
    val tagUri: String,
    val extensions: List<Extension>
)
