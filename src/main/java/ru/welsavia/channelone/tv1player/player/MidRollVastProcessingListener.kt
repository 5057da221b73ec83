package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.valvoro.ctc_android_adsdk.adSettings.AdData
import ru.valvoro.ctc_android_adsdk.adSettings.VastProcessingListener

/**
 * Класс для обработки событий завершения воспроизведения и других событий миддроллов
 *
 * @param completionCallbacksListener Слушатель для информирования о событиях миддроллов
 * @param player Ссылка на плеер
 */
internal class MidRollVastProcessingListener(
    private val completionCallbacksListener: CompletionCallbacks,
    private val player: ModernValvoroTVPlayer
) : VastProcessingListener {
    // Переопределение метода старта проигрывания AdData
    override fun startPlayingAd(ad: AdData) {
        // The player enters the ad state before the midroll-start callback and creative tracking
        // run.
        Loggi.w("MIDROLL $ad is start playing")
        // Перевод плеера в состояние показа рекламы
        player.changeStatePlayerForStartAd()
        // TNS reporting stops only when the data source disables it during ads, while the general
        // heartbeat below always stops.
        if (!player.playerDataSource.isEnableTnsHeartbeatDuringAds()) {
            // Отключение tns отчетности (если в этом есть необходимость)
            player.stopHeartbeatTns()
        }
        // Отключение heartbeat
        player.stopHeartbeat()

        // Работа с callback'ом о начале трансляции миддролла по выделенному onMidRollStarted callback
        completionCallbacksListener.onMidRollStarted(ad.id)

        // Отслеживание начала показа креатива
        player.trackCreativeStart(player.mapAdToAdData(ad, AdType.MIDROLL))
    }

    // Переопределение метода окончания проигрывания AdData
    override fun endPlayingAd(ad: AdData) {
        // Heartbeats stopped at ad start are not restarted anywhere in this listener.
        Loggi.d("MIDROLL $ad playing is finished")
        // Работа с callback'ом о завершении трансляции миддролла
        completionCallbacksListener.onMidRollCompleted()

        // Отслеживание окончания просмотра рекламы
        player.trackCreativeEnd(player.mapAdToAdData(ad, AdType.MIDROLL))
    }

    // Переопределение метода завершения процесса обработки AdData в рамках миддроллов
    override fun endProcessingAd(ad: AdData) {
        Loggi.d("MIDROLL $ad processing is finished")
    }

    // Переопределение метода, сообщающего о том, что WrapperAd пришел "без баннера" в рамках миддроллов
    override fun gotNoBannerWhileUnwrap(ad: AdData) {
        // A wrapper with no banner is only logged, with no error callback.
        Loggi.w("MIDROLL wrapper $ad has nobanner")
    }

    // Переопределение метода, сообщающего о том, что пришел WrapperAd в рамках миддроллов
    override fun gotWrapperAd(ad: AdData) {
        Loggi.d("MIDROLL $ad has wrapper")
    }

    // Переопределение метода, сообщающего об ошибке при распаковке WrapperAd в рамках миддроллов
    override fun gotErrorWhileUnwrap(ad: AdData, error: Throwable) {
        Loggi.w("MIDROLL $ad has wrapping error")
        // An unwrap failure counts as a midroll error, and the throwable goes only to creative
        // error tracking, not the log.
        completionCallbacksListener.onMidRollError()

        // Отслеживание ошибки креатива
        player.trackCreativeError(player.mapAdToAdData(ad, AdType.MIDROLL), error)
    }
}
