package ru.welsavia.channelone.tv1player.player

import com.google.gson.annotations.SerializedName
import ru.welsavia.channelone.tv1player.api.entries.AdvertStreamEntry

/**
 * The player's remote configuration, read as JSON from the address the host gives the player
 * fragment. Times are in ms unless the name says otherwise. Every field is optional.
 */
class PlayerConfiguration(
    @SerializedName("stream_url")
    var streamUrl: String? = null,
    @SerializedName("drm_license_url")
    var drmLicenseUrl: String? = null,
    /**
     * Time-shifted regional feeds; the one matching the viewer's time zone replaces stream_url
     * and the orbit-dependent addresses.
     */
    @SerializedName("orbits")
    var orbits: List<OrbitEntry?>? = null,
    @SerializedName("video_title")
    var videoTitle: String? = null,
    @SerializedName("connect_timeout")
    var connectTimeout: Long = 10_000L,
    @SerializedName("read_timeout")
    var readTimeout: Long = 10_000L,
    @SerializedName("advert_stream")
    var advertStream: AdvertStreamEntry? = null,
    @SerializedName("pause_roll_delay")
    var pauseRollDelay: Long = 0L,
    @SerializedName("tvis_server_url")
    var tvisServerUrl: String? = null,
    @SerializedName("tvis_display_at_max_gap_sec")
    var tvisDisplayAtMaxGapSec: Int = 0,
    @SerializedName("use_tvis_module")
    var useTvisModule: Boolean = false,
    @SerializedName("is_using_ad_injections")
    var isUsingAdInjections: Boolean = false,
    @SerializedName("is_ad_send_cookies")
    var isAdSendCookies: Boolean = false,
    @SerializedName("is_playing_in_background")
    var isPlayingInBackground: Boolean = false,
    @SerializedName("is_progress_bar_visible")
    var isProgressBarVisible: Boolean = true,
    @SerializedName("adfox_get_id_url")
    var adfoxGetIdUrl: String? = null,
    @SerializedName("schedule_refresh_period")
    var scheduleRefreshPeriod: Long = 60_000L,
    @SerializedName("midroll_on_start_timeout")
    var midrollOnStartTimeout: Long = 0L,
    @SerializedName("is_enable_tns_heartbeat_during_ads")
    var isEnableTnsHeartbeatDuringAds: Boolean = false,
    @SerializedName("is_ad_go_to_warning_enabled")
    var isAdGoToWarningEnabled: Boolean = false,
    @SerializedName("valvoro_slug")
    var valvoroSlug: String? = null,
    @SerializedName("restrictions_replacement_url")
    var restrictionsReplacementUrl: String? = null,
    @SerializedName("restrictions_refresh_period")
    var restrictionsRefreshPeriod: Long = 60_000L,
    @SerializedName("allowed_countries")
    var allowedCountries: List<String>? = null,
    @SerializedName("forbidden_countries")
    var forbiddenCountries: List<String>? = null,
    @SerializedName("geo_restrictions_replacement_mime_type")
    var geoRestrictionsReplacementMimeType: String? = null,
    @SerializedName("geo_restrictions_replacement_url")
    var geoRestrictionsReplacementUrl: String? = null,
    @SerializedName("min_buffer_sec")
    var minBufferSec: Int = 0,
    @SerializedName("max_buffer_sec")
    var maxBufferSec: Int = 0,
    @SerializedName("buffer_for_playback_sec")
    var bufferForPlaybackSec: Int = 0,
    /** "first", "second" or "third": when the next ad of a slot preloads */
    @SerializedName("ad_quartile")
    var adQuartile: String? = null,
    /** "skip_ad" or "end_slot" */
    @SerializedName("midroll_slot_duration_behaviour")
    var midrollSlotDurationBehaviour: String? = null,
    @SerializedName("is_midroll_skippable")
    var isMidrollSkippable: Boolean = false,
    @SerializedName("use_multi_vast")
    var isUseMultiVast: Boolean = true,
    /** api key of the peer-to-peer delivery; without it the stream comes straight from the CDN */
    @SerializedName("teleport_api_key")
    var teleportApiKey: String? = null
) {
    /**
     * One regional feed. It applies from min_utc_offset_hours (viewer's offset from UTC) up to the
     * next orbit's bound.
     */
    class OrbitEntry(
        @SerializedName("id")
        val id: String?,
        @SerializedName("title")
        val title: String?,
        @SerializedName("min_utc_offset_hours")
        val minUtcOffsetHours: Int,
        @SerializedName("stream_url")
        val streamUrl: String?,
        @SerializedName("ad_injections_schedule_url")
        val adInjectionsScheduleUrl: String?,
        @SerializedName("ad_restrictions_api_url")
        val adRestrictionsApiUrl: String?
    )
}
