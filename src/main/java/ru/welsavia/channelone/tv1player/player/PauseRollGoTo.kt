package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.valvoro.ctc_android_adsdk.AdViewer

/**
 * Метод обработки нажатия на баннер (перехода по ссылке) для паузролла
 *
 * @param currentAd Интерфейс AdViewer, по которому происходит обработка нажатия на баннер
 */
internal suspend fun ModernValvoroTVPlayer.pauseRollGoTo(currentAd: AdViewer?) {
    // Информирование о переходе по ссылке баннера
    trackAdvertClick(mapAdViewerToAdData(currentAd, AdType.PAUSEROLL))
}
