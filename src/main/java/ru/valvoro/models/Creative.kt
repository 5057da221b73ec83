package ru.valvoro.models

import org.w3c.dom.Node
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.text
import ru.valvoro.extensions.xpath

/**
 * A VAST Creative. Only Linear creatives (a video, VPAID or MRAID file with its trackers) are read;
 * NonLinearAds and CompanionAds are skipped.
 */
internal sealed class Creative {

    /**
     * @param vastUrl the address of the VAST document the creative came from
     * @param duration the Duration in seconds, 0 when missing
     * @param skipOffset the skipoffset in seconds, null when the ad cannot be skipped by VAST
     */
    class Linear(
        val vastUrl: String,
        val duration: Double,
        val skipOffset: Double?,
        val adParameters: String?,
        val mediaFiles: MutableList<MediaFile>,
        val trackingEvents: MutableList<TrackingEvent>,
        val videoClicks: MutableList<VideoClick>
    ) : Creative() {

        val hasVideo: Boolean
            get() = mediaFiles.any { it.fileType == FileType.VIDEO }

        val hasVPAID: Boolean
            get() = mediaFiles.any { it.fileType == FileType.VPAID }

        val hasMRAID: Boolean
            get() = mediaFiles.any { it.fileType == FileType.MRAID }

        /**
         * Takes over the trackers of [other] (a wrapper's creative or a tracking-only creative of
         * the same ad): all its tracking events and click trackers. Its ClickThrough is used only
         * when this creative has none; its media files are not taken.
         */
        operator fun plusAssign(other: Linear) {
            trackingEvents += other.trackingEvents
            val hasClickThrough = videoClicks.any { it.type == VideoClick.ClickType.through }
            videoClicks += other.videoClicks.filter { it.type != VideoClick.ClickType.through || !hasClickThrough }
        }
    }

    companion object {
        /**
         * Reads the Linear element of a Creative; null when the creative has none.
         */
        fun createFromXml(url: String, node: Node): Linear? {
            val linear = atXPath(node, "Linear") ?: return null
            val duration = vastTimeToSeconds(atXPath(linear, "Duration")?.text()) ?: 0.0
            val skipOffsetText = atXPath(linear, "@skipoffset")?.text()?.trim()
            // "n%" is a share of the duration, anything else a time
            val skipOffset = if (skipOffsetText?.endsWith("%") == true) {
                skipOffsetText.dropLast(1).trim().toDoubleOrNull()?.let { duration * it / 100 }
            } else {
                vastTimeToSeconds(skipOffsetText)
            }
            return Linear(
                vastUrl = url,
                duration = duration,
                skipOffset = skipOffset,
                adParameters = atXPath(linear, "AdParameters")?.text()?.trim(),
                mediaFiles = linear.xpath("MediaFiles/MediaFile").map { MediaFile.createFromXml(it) }.toMutableList(),
                trackingEvents = linear.xpath("TrackingEvents/Tracking").mapNotNull { TrackingEvent.createFromXml(it) }.toMutableList(),
                videoClicks = linear.xpath("VideoClicks/*").mapNotNull { VideoClick.createFromXml(it) }.toMutableList()
            )
        }
    }
}

/**
 * A VAST time in seconds: "hh:mm:ss", "hh:mm:ss.mmm", "mm:ss" or plain seconds, e.g. "00:01:30.5"
 * gives 90.5. Null for an empty or unreadable text.
 */
internal fun vastTimeToSeconds(text: String?): Double? {
    val parts = text?.trim()?.takeIf { it.isNotEmpty() }?.split(":") ?: return null
    var seconds = 0.0
    for (part in parts) {
        seconds = seconds * 60 + (part.trim().toDoubleOrNull() ?: return null)
    }
    return seconds
}
