/*
 * Turns each player statistic into one debug log line under the ValvoroStatistic tag, prefixed
 * with the channel's slug in brackets. Each public method hands an event name and optional details
 * to event(); ad events print their AdTrackingData through its data-class toString, and errors add
 * the exception's simple class name and message. No state is kept between calls, so they may come
 * in any order.
 */
package ru.welsavia.channelone.tv1player.tracker.internal

import ru.welsavia.channelone.tv1player.util.Loggi

/**
 * Player statistics: stream and ad events of one player, written to the player log under the
 * channel's slug.
 */
class ValvoroStatisticTracker(private val slug: String) {

    fun firstPlay(isFirstStart: Boolean) = event("first_play", "first_start=$isFirstStart")

    fun mainContentStart() = event("content_start")

    fun mainContentEnd() = event("content_end")

    /**
     * @param playbackTimestamp wall-clock time of the frame being played, epoch ms
     */
    fun heartbeat(playbackTimestamp: Long) = event("heartbeat", "at=$playbackTimestamp")

    /**
     * Audience measurement heartbeat with the channel's measurement metadata.
     */
    fun tnsHeartbeat(metadata: Map<String?, String?>) = event("tns_heartbeat", metadata.toString())

    fun adLoadingTime(timeMs: Long) = event("ad_loading_time", "${timeMs}ms")

    fun creativeRequest(data: AdTrackingData) = event("creative_request", data.toString())

    fun creativeStart(data: AdTrackingData) = event("creative_start", data.toString())

    fun creativeEnd(data: AdTrackingData) = event("creative_end", data.toString())

    fun creativeSkip(data: AdTrackingData) = event("creative_skip", data.toString())

    /**
     * A null message prints as the word null, e.g. "IOException: null".
     */
    fun creativeError(data: AdTrackingData, error: Throwable) =
        event("creative_error", "$data ${error.javaClass.simpleName}: ${error.message}")

    fun advertClick(data: AdTrackingData) = event("advert_click", data.toString())

    /**
     * Only the slot's type name is logged, e.g. MIDROLL, not the creative's details.
     */
    fun adSlotComplete(data: AdTrackingData) = event("ad_slot_complete", data.adType.name)

    fun tvisRequest() = event("tvis_request")

    fun tvisStart() = event("tvis_start")

    fun tvisEnd() = event("tvis_end")

    fun tvisExpanded() = event("tvis_expanded")

    fun tvisError(error: Throwable) = event("tvis_error", "${error.javaClass.simpleName}: ${error.message}")

    private fun event(name: String, details: String = "") {
        // trimEnd drops the space left by empty details: slug "one" gives "[one] content_start".
        Loggi.d(TAG, "[$slug] $name $details".trimEnd())
    }

    private companion object {
        const val TAG = "ValvoroStatistic"
    }
}
