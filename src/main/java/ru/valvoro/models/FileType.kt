package ru.valvoro.models

/**
 * How the SDK can show a VAST MediaFile, by its MIME type: as a video in the player, as an MRAID
 * page or as a VPAID script.
 */
enum class FileType(val mimeTypes: List<String>) {
    VIDEO(listOf("video/mp4", "video/webm", "video/3gpp")),
    MRAID(listOf("text/html")),
    VPAID(listOf("application/javascript", "application/x-javascript", "text/javascript")),
    NOT_SUPPORTED(emptyList())
}
