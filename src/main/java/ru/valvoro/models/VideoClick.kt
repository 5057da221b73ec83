package ru.valvoro.models

import android.net.Uri
import org.w3c.dom.Node
import ru.valvoro.extensions.text

/**
 * One element of VAST VideoClicks: the ClickThrough page to open, or a ClickTracking or CustomClick
 * URL to call on a click.
 */
class VideoClick(val type: ClickType, val clickUrl: Uri?) {

    enum class ClickType { through, tracking, custom }

    companion object {
        /**
         * Null for any other element; an empty URL gives a null [clickUrl].
         */
        internal fun createFromXml(node: Node): VideoClick? {
            val type = when (node.nodeName) {
                "ClickThrough" -> ClickType.through
                "ClickTracking" -> ClickType.tracking
                "CustomClick" -> ClickType.custom
                else -> return null
            }
            val url = node.text()?.trim().orEmpty()
            return VideoClick(type, if (url.isEmpty()) null else Uri.parse(url))
        }
    }
}
