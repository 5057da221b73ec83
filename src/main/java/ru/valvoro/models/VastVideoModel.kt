package ru.valvoro.models

/**
 * Everything VASTVideoView needs to play one linear video creative and report on it.
 *
 * @param id the VAST Ad id
 * @param mimeType the type of the media file chosen to play
 * @param fileUrl the media file chosen to play
 * @param vastTagUri the VAST document the creative came from
 * @param duration the creative's Duration in seconds
 * @param skipOffset the skipoffset in seconds, if any
 */
class VastVideoModel(
    id: String?,
    mimeType: String,
    fileUrl: String,
    vastTagUri: String?,
    trackingEvent: List<TrackingEvent>,
    val extensions: List<Extension>,
    val impression: List<String>,
    duration: Double,
    val skipOffset: Double?,
    clicks: List<VideoClick>,
    val errors: List<String>
) {
    val adId: String? = id
    val contentType: String = mimeType
    val videoUrl: String = fileUrl
    val vastUrl: String? = vastTagUri
    val trackingEvents: List<TrackingEvent> = trackingEvent
    val creativeDuration: Double = duration
    val videoClicks: List<VideoClick> = clicks
}
