/*
 * A continuation that resumes the viewer's prepareAd call: it stores the incoming result, sets the
 * sign bit of label while keeping its lower bits, and passes itself back to prepareAd.
 */
package ru.valvoro.ctc_android_adsdk

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class PrepareAdContinuation(
    private val viewer: AdViewer,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {

    var result: Any? = null
    var label: Int = 0
    var l0: Any? = null
    var l1: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Integer.MIN_VALUE

        return viewer.prepareAd(this)
    }
}
