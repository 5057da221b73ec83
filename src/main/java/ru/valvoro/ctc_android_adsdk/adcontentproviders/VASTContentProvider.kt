package ru.valvoro.ctc_android_adsdk.adcontentproviders

import android.content.Context
import org.w3c.dom.Document
import ru.valvoro.ctc_android_adsdk.view.VASTHolderView
import ru.valvoro.interfaces.AdContentProvider
import ru.valvoro.interfaces.AdView
import ru.valvoro.models.VAST

/**
 * A VAST answer with at least one ad, shown by a VASTHolderView.
 */
internal class VASTContentProvider private constructor(
    override val data: VAST,
    private val context: Context
) : AdContentProvider<VAST> {

    override fun createView(): AdView = VASTHolderView(context)

    companion object {
        /**
         * Null when the document is missing, is not a VAST document or holds no ad, so the caller
         * can try the answer as another kind of content.
         */
        fun create(url: String, xml: Document?, context: Context): VASTContentProvider? {
            val root = xml?.documentElement ?: return null
            if (root.nodeName != "VAST") return null
            val vast = VAST.createFromXml(url, root)
            if (vast.ads.isEmpty() && vast.pods.isEmpty()) return null
            return VASTContentProvider(vast, context)
        }
    }
}
