package ru.valvoro.models

import org.w3c.dom.Node
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.text

/**
 * One VAST Tracking element: the URL to call when the [type] event happens.
 */
class TrackingEvent(val type: EventType, val trackUrl: String) {

    /**
     * The VAST event names the player reports. closeLinear (VAST 3) counts as close.
     */
    enum class EventType {
        creativeView, start, firstQuartile, midpoint, thirdQuartile, complete, pause, resume, skip, close
    }

    companion object {
        /**
         * Null for an event the player does not report or a Tracking without a URL.
         */
        internal fun createFromXml(node: Node): TrackingEvent? {
            val event = atXPath(node, "@event")?.text()?.trim() ?: return null
            val url = node.text()?.trim().orEmpty()
            if (url.isEmpty()) return null
            val type = if (event == "closeLinear") EventType.close
            else EventType.values().firstOrNull { it.name == event } ?: return null
            return TrackingEvent(type, url)
        }
    }
}
