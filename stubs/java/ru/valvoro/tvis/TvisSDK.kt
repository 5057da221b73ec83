// Stand-in for the Tvis interactive-ad SDK (ru.valvoro.tvis), an ad service no registry serves:
// shows interactive ads in a TvisContainerView from the service at a URL. The stand-in delivers no
// ads: nothing is requested or shown, so the listener hears nothing and no ad is ever playing.
package ru.valvoro.tvis

import ru.valvoro.tvis.interfaces.TvisEventsListener
import ru.valvoro.tvis.views.TvisContainerView

class TvisSDK private constructor() {

    fun start(currentTimeMs: Long) {
    }

    fun cancel() {
    }

    fun adIsPlayingNow(): Boolean = false

    /** Takes the settings of an ad session; with no ads to show, none of them is used. */
    class Builder {
        fun setContainer(container: TvisContainerView) = this

        fun setUrl(url: String) = this

        fun setEventsListener(listener: TvisEventsListener) = this

        fun setOnUrlClickListener(listener: ((String) -> Unit)?) = this

        fun setDisplayAtMaxGapSec(seconds: Int) = this

        fun setUserAgent(userAgent: String?) = this

        fun build(): TvisSDK = TvisSDK()
    }
}
