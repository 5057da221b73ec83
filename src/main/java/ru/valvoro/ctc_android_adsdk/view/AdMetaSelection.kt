package ru.valvoro.ctc_android_adsdk.view

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import ru.valvoro.interfaces.adstate.AdMeta
import ru.valvoro.interfaces.adstate.NoBannerMeta
import ru.valvoro.interfaces.adstate.VastAdMeta

/**
 * The meta that stands for a whole VAST answer, once each ad's meta is known: an exclusive banner
 * wins, then any banner, in the order of the ads; with no banner at all it is NoBannerMeta. An ad
 * whose meta failed counts as no banner.
 */
internal fun List<Deferred<AdMeta>>.fetchBestMetaAsync(): Deferred<AdMeta> = GlobalScope.async {
    val metas = map { runCatching { it.await() }.getOrDefault(NoBannerMeta) }
    val banners = metas.filterIsInstance<VastAdMeta>()
    banners.firstOrNull { it.isExclusive } ?: banners.firstOrNull() ?: NoBannerMeta
}
