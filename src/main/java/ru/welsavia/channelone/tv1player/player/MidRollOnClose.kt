package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.valvoro.ctc_android_adsdk.AdViewer

/**
 * Метод обработки закрытия баннера для миддроллов
 *
 * @param currentAd Интерфейс AdViewer, по которому происходит обработка закрытия баннера
 */
internal suspend fun ModernValvoroTVPlayer.midRollOnClose(currentAd: AdViewer?) {
    // Информирование об обработке закрытия баннера
    trackCreativeSkip(mapAdViewerToAdData(currentAd, AdType.MIDROLL))
}
