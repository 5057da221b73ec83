package ru.valvoro.ctc_android_adsdk

/**
 * What a PlayerLayerView's player is doing, as told to its delegate.
 */
enum class PlayerState {
    /** Nothing is loaded. */
    Idle,

    /** Waiting for data. */
    Buffering,

    /** The video became ready for the first time after it was set. */
    ReadyToPlay,

    /** Enough data is there again after buffering. */
    BufferFinished,

    PlayedToTheEnd,

    Error
}
