package ru.valvoro.interfaces.adstate

/**
 * A showable VAST banner; [isExclusive] comes from its Exclusive extension.
 */
data class VastAdMeta(val isExclusive: Boolean) : AdMeta
