package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.valvoro.ctc_android_adsdk.AdViewer

/**
 * Метод обрабатывающий пропуск баннера паузролла
 *
 * @param currentAd Интерфейс AdViewer, по которому происходит обработка пропуска баннера
 */
internal suspend fun ModernValvoroTVPlayer.pauseRollOnSkip(currentAd: AdViewer?) {
    // Информирование об обработке пропуска баннера
    trackCreativeSkip(mapAdViewerToAdData(currentAd, AdType.PAUSEROLL))
}
