package ru.welsavia.channelone.tv1player.util

import com.google.gson.annotations.SerializedName
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener

/**
 * Reads the current broadcast restrictions. The addresses are tried in order and the first answer
 * wins; when all fail the caller keeps its last known restrictions.
 */
class RestrictionsRepository private constructor(
    private val api: RestrictionsApi,
    private val urls: List<String>,
    private val secondaryApiErrorListener: SecondaryApiErrorListener
) {

    /**
     * What the broadcaster allows right now. A field the answer leaves out counts as allowed.
     */
    class Restrictions(
        @SerializedName("broadcast_allowed")
        private val broadcastAllowed: Boolean?,
        @SerializedName("linear_ads_allowed")
        private val linearAdsAllowed: Boolean?,
        @SerializedName("tvis_allowed")
        private val tvisAllowed: Boolean?
    ) {
        val isBroadcastAllowed: Boolean
            get() = broadcastAllowed ?: true
        val isLinearAdvertisementAllowed: Boolean
            get() = linearAdsAllowed ?: true
        val isTvisAllowed: Boolean
            get() = tvisAllowed ?: true
    }

    internal interface RestrictionsApi {
        @GET
        suspend fun getRestrictions(@Url url: String): Restrictions
    }

    suspend fun getRestrictions(): Restrictions? {
        for (url in urls) {
            try {
                return api.getRestrictions(url)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Loggi.w("Restrictions from $url failed: ${e.message}")
                secondaryApiErrorListener.onSecondaryApiError(url, e)
            }
        }
        return null
    }

    companion object {
        @JvmStatic
        fun createInstance(
            retrofit: Retrofit,
            urls: List<String>,
            secondaryApiErrorListener: SecondaryApiErrorListener
        ): RestrictionsRepository =
            RestrictionsRepository(retrofit.create(RestrictionsApi::class.java), urls, secondaryApiErrorListener)
    }
}
