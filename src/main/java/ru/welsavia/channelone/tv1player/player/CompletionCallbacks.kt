package ru.welsavia.channelone.tv1player.player

/**
 * Progress of the ad slots, for the host. Started is called for each ad of a slot; completed and
 * error end that ad. Paused means the viewer left the ad (followed its link).
 */
interface CompletionCallbacks {
    fun onPreRollStarted(vastSessionId: String?)
    fun onPreRollCompleted()
    fun onPreRollError()
    fun onPreRollPaused()

    fun onMidRollStarted(adId: String?)
    fun onMidRollCompleted()
    fun onMidRollError()
    fun onMidRollPaused()

    fun onPauseRollStarted(adId: String?)
    fun onPauseRollCompleted()
    fun onPauseRollError()
    fun onPauseRollPaused()
}
