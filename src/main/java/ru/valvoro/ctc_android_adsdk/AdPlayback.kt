/*
 * Adds the ad view to the container when one is given, then tells the view to play; a null
 * container skips only the add step.
 */
package ru.valvoro.ctc_android_adsdk

import android.view.View
import android.view.ViewGroup
import ru.valvoro.interfaces.AdView

internal class AdPlayback(private val container: ViewGroup?, private val view: AdView) {
    suspend operator fun invoke() {
        container?.addView(view as View)
        view.play()
    }
}
