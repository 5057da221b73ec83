package ru.valvoro.extensions

import android.webkit.WebView

/**
 * Runs the script in the page of this WebView, ignoring its result. The WebView may only be used
 * on its own thread, so the call is posted to it; callers on the JS bridge thread can use it too.
 */
internal fun WebView.executeJs(script: String) {
    post { evaluateJavascript(script, null) }
}
