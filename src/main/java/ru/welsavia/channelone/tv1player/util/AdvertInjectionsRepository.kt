package ru.welsavia.channelone.tv1player.util

import com.google.gson.annotations.SerializedName
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener

/**
 * Reads the schedule of ad injections (midroll slots) of the broadcast. Without a schedule
 * address there are no injections.
 */
class AdvertInjectionsRepository private constructor(
    private val api: AdInjectionsApi,
    private val scheduleUrl: String?,
    private val secondaryApiErrorListener: SecondaryApiErrorListener
) {

    /**
     * One midroll slot: when it starts (epoch ms) and how long it lasts (s).
     */
    class AdInjection(
        @SerializedName("start_time")
        val startTime: Long,
        @SerializedName("duration")
        val durationSec: Long
    ) {
        val endTime: Long
            get() = startTime + durationSec * 1000L
    }

    internal interface AdInjectionsApi {
        @GET
        suspend fun getInjections(@Url url: String): List<AdInjection?>
    }

    val hasSchedule: Boolean
        get() = !scheduleUrl.isNullOrBlank()

    /**
     * Null when the schedule could not be read.
     */
    suspend fun getInjections(): List<AdInjection>? {
        val url = scheduleUrl?.takeIf { it.isNotBlank() } ?: return emptyList()
        return try {
            api.getInjections(url).filterNotNull()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Loggi.w("Ad injections from $url failed: ${e.message}")
            secondaryApiErrorListener.onSecondaryApiError(url, e)
            null
        }
    }

    companion object {
        @JvmStatic
        fun createInstance(
            retrofit: Retrofit,
            scheduleUrl: String?,
            secondaryApiErrorListener: SecondaryApiErrorListener
        ): AdvertInjectionsRepository =
            AdvertInjectionsRepository(retrofit.create(AdInjectionsApi::class.java), scheduleUrl, secondaryApiErrorListener)
    }
}
