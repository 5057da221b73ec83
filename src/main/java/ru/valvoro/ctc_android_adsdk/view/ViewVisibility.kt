package ru.valvoro.ctc_android_adsdk.view

import android.view.View

/**
 * Shows the view, or takes it out of the layout (GONE). A missing view is left alone.
 */
internal fun setVisibleOrGone(view: View?, isVisible: Boolean) {
    view?.visibility = if (isVisible) View.VISIBLE else View.GONE
}
