/*
 * Lets callers request a Yandex instream content provider by invoking this object like a function,
 * passing the page and category IDs, the extra parameters and the viewer's context.
 */
package ru.valvoro.ctc_android_adsdk

import ru.valvoro.ctc_android_adsdk.adcontentproviders.YandexInstreamContentProvider

internal class YandexInstreamLoader(
    private val pageId: String,
    private val categoryId: String,
    private val params: Map<String, String>,
    private val viewer: AdViewer
) {
    suspend operator fun invoke() = YandexInstreamContentProvider.create(pageId, categoryId, params, viewer.context)
}
