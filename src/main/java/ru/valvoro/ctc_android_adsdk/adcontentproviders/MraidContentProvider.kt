package ru.valvoro.ctc_android_adsdk.adcontentproviders

import android.content.Context
import ru.valvoro.ctc_android_adsdk.mraid.MraidData
import ru.valvoro.ctc_android_adsdk.mraid.MraidView
import ru.valvoro.interfaces.AdContentProvider
import ru.valvoro.interfaces.AdView

/**
 * An ad server answer that is an MRAID tag (HTML using mraid.js) instead of VAST, shown by an
 * MraidView.
 */
internal class MraidContentProvider private constructor(
    override val data: MraidData,
    private val context: Context
) : AdContentProvider<MraidData> {

    override fun createView(): AdView = MraidView(context)

    companion object {
        /**
         * Null unless the answer is markup that uses MRAID.
         */
        fun create(data: String, context: Context): MraidContentProvider? {
            if (!data.contains('<') || !data.contains("mraid", ignoreCase = true)) return null
            return MraidContentProvider(MraidData(tag = data, tagUri = "", extensions = emptyList()), context)
        }
    }
}
