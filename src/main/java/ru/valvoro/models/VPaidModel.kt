/*
 * Data holder for a VPAID creative's content and content type, its VAST url, parameters,
 * extensions, clicks, impressions and tracking events.
 */
package ru.valvoro.models

internal data class VPaidModel (val content: String, val contentType: String, val vastUrl: String, val parameters: VPaidParameters,
                                val extensions: List<Extension>, val videoClicks: List<VideoClick>, val impressions:
                                List<String>, val trackingEvents: List<TrackingEvent>)
