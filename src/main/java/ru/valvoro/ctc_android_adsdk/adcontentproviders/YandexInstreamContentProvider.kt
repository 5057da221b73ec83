package ru.valvoro.ctc_android_adsdk.adcontentproviders

import android.content.Context
import com.yandex.mobile.ads.instream.inroll.Inroll
import java.util.LinkedList
import java.util.Queue
import ru.valvoro.ctc_android_adsdk.view.YandexInstreamView
import ru.valvoro.interfaces.AdContentProvider
import ru.valvoro.interfaces.AdView

/**
 * Ad breaks of the Yandex Mobile Ads instream network, shown by a YandexInstreamView.
 */
internal class YandexInstreamContentProvider private constructor(
    override val data: DataWrapper,
    private val context: Context
) : AdContentProvider<YandexInstreamContentProvider.DataWrapper> {

    /**
     * @param data the ad breaks still to show, in order
     * @param params the targeting parameters the breaks were asked for with
     */
    class DataWrapper(val data: Queue<Inroll>, val params: Map<String, String>)

    override fun createView(): AdView = YandexInstreamView(context)

    companion object {
        /**
         * The ad breaks the network gives for the page [pageId] and category [categoryId] with the
         * targeting [params]. The Yandex library on the class path has no loader for instream ads
         * (it delivers none), so the queue stays empty and the view shows nothing.
         */
        @Suppress("UNUSED_PARAMETER")
        suspend fun create(
            pageId: String,
            categoryId: String,
            params: Map<String, String>,
            context: Context
        ): YandexInstreamContentProvider =
            YandexInstreamContentProvider(DataWrapper(LinkedList(), params), context)
    }
}
