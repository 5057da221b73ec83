package ru.valvoro.interfaces.adstate

/**
 * The ad server answered without a banner the player can show.
 */
object NoBannerMeta : AdMeta
