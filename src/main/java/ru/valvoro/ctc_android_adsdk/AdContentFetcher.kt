/*
 * Downloads ad data from a URL, using the settings' HTTPS and user-agent options, and turns it
 * into a content provider; it returns null if the whole job takes more than five seconds.
 */
package ru.valvoro.ctc_android_adsdk

import kotlinx.coroutines.withTimeoutOrNull
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adcontentproviders.MraidContentProvider
import ru.valvoro.ctc_android_adsdk.adcontentproviders.VASTContentProvider
import ru.valvoro.ctc_android_adsdk.network.NetworkManager
import ru.valvoro.extensions.toXml
import ru.valvoro.interfaces.AdContentProvider

internal class AdContentFetcher(
    private val url: String,
    private val adSettings: AdSettings,
    private val viewer: AdViewer
) {
    suspend operator fun invoke(): AdContentProvider<*>? = withTimeoutOrNull(5_000) {
        val data = NetworkManager.getData(url, adSettings.forceHttps, adSettings.userAgent).await()
        // The data is first parsed as XML for a VAST provider, and only when that gives null is
        // the raw data passed to the MRAID provider.
        VASTContentProvider.create(url, data.toXml() , viewer.context) ?: MraidContentProvider.create(data, viewer.context)
    }
}
