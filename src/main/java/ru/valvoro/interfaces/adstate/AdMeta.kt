package ru.valvoro.interfaces.adstate

/**
 * What an ad view knows about the ad it is going to show, before it is played.
 */
sealed interface AdMeta
