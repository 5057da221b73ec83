package ru.valvoro.models

/**
 * The viewMode handed to a VPAID creative's initAd, as the VPAID spec spells it.
 */
enum class VPaidViewMode(val value: String) {
    FULLSCREEN("fullscreen")
}
