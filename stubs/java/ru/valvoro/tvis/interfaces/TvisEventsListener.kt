// Stand-in for the Tvis interactive-ad SDK (ru.valvoro.tvis), an ad service no registry serves:
// told what becomes of the interactive ads.
package ru.valvoro.tvis.interfaces

interface TvisEventsListener {
    fun interactiveRequest()

    fun interactiveStart()

    fun interactiveEnd()

    fun interactiveExpanded()

    fun interactiveError(error: Throwable)
}
