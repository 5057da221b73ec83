package ru.valvoro.interfaces

import ru.valvoro.core.MulticastDelegate
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.view.AdViewListener
import ru.valvoro.interfaces.adstate.AdMeta

/**
 * Contract for an ad view. Every method except beginCaching, release and getMulticast is suspend
 * and must be called from a coroutine.
 */
interface AdView {
    /**
     * Прекеширование
     * Проверьте, есть ли контент для вечного кеша, сделайте работу для прекеширования
     */
    fun beginCaching()

    /**
     * Подготовить видео из полученной модели репзентейшен, обработать все процессы для показа vast
     */
    suspend fun prepare(data: Any?, adSettings: AdSettings?)

    /**
     * Запустить показ видео
     */
    suspend fun play()

    /**
     * Получить продолжительность видео из vast файла
     */
    suspend fun getAdDuration(): Int

    /**
     * Освободить ресурсы
     */
    fun release()

    /**
     * Получить все вью
     *
     * @return :сборку AdView
     */
    suspend fun getAllViews(): List<AdView>

    /**
     * Получить все возможные url с креативами
     * @return: лист url
     */
    suspend fun getCreativeURL(): List<String>

    /**
     * Получить все возможные vast url
     * @return: лист url
     */
    suspend fun getVastURL(): List<String>

    /**
     * Получить все айдишники баннеров
     * @return: лист
     */
    suspend fun getCreativeBannerId(): List<String>

    /**
     * Получить все возможные mime типы креативов
     * @return: лист mime
     */
    suspend fun getCreativeMimetype(): List<String>

    /**
     * Получить текущую мета с данным по тем уроклам что проходит вьюха
     * @return: мета
     */
    suspend fun getMeta(): AdMeta

    /**
     * Listeners added to the returned delegate receive this view's AdViewListener callbacks.
     */
    val multicast: MulticastDelegate<AdViewListener>
}
