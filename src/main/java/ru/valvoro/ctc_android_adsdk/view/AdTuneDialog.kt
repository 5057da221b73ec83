/*
 * Builds a cancelable list dialog with two items; tapping an item copies either the token or the
 * advertiser info to the system clipboard.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

class AdTuneDialog(var context: Context, private val token: String, private val advertiserInfo: String) {

    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

    private fun copyToClipboard(data: String) {
        // The copied text also serves as the clip's label; if the clipboard service is null,
        // nothing is copied.
        val clip = ClipData.newPlainText(data, data)
        clipboard?.setPrimaryClip(clip)
    }

    fun build(): Dialog {
        val builder = AlertDialog.Builder(context)
        builder.setItems(arrayOf("token", "advertiserInfo")) { dialog, which ->
            when (which) {
                TOKEN -> copyToClipboard(token)
                ADVERTISER_INFO -> copyToClipboard(advertiserInfo)
            }
        }.setCancelable(true)
        return builder.create()
    }

    companion object {
        /**
         * The indexes match the item order passed to setItems.
         */
        const val TOKEN = 0
        const val ADVERTISER_INFO = 1
    }

}
