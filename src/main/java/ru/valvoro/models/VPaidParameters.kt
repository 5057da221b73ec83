package ru.valvoro.models

/**
 * What a VPAID creative's initAd is called with: the size of its slot, the desired bitrate in kbps,
 * the view mode and the creative's AdParameters.
 */
internal data class VPaidParameters(
    val width: Int,
    val height: Int,
    val bitrate: Double,
    val viewMode: VPaidViewMode,
    val environmentVariables: String?
)
