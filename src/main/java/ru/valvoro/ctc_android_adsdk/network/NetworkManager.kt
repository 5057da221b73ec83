/*
 * Performs HTTP GET requests through one shared OkHttp client whose host lookups have a time
 * limit. getData hands back the response body through a Deferred. touch sends a request and drops
 * both the result and any failure. Both can rewrite the URL to HTTPS first, and both send the
 * given User-Agent.
 */
package ru.valvoro.ctc_android_adsdk.network

import android.net.Uri
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

object NetworkManager {
    private const val USER_AGENT_HEADER = "User-Agent"
    /**
     * Resolves each host on a new single-thread executor so the wait can be bounded; any failure,
     * a timeout included, gives an empty address list instead of an exception.
     */
    private val DNS = object : Dns {
        @Throws(UnknownHostException::class)
        override fun lookup(hostname: String): List<InetAddress> {
            val executor = Executors.newSingleThreadExecutor()
            val future: Future<List<InetAddress>> =
                    executor.submit(Callable { InetAddress.getAllByName(hostname).toList() })

            return try {
                // Waits at most 10 * 1000 = 10000 ms for the system resolver.
                future.get(10 * 1000.toLong(), TimeUnit.MILLISECONDS)
            } catch (e: UnknownHostException) {
                listOf()
            } catch (e: TimeoutException) {
                if (!future.isCancelled || !future.isDone)
                    future.cancel(true)
                listOf()
            } catch (e: Exception) {
                listOf()
            } finally {
                // Runs on every path, so no lookup leaves its executor thread alive.
                executor.shutdown()
            }
        }
    }

    /**
     * Connections get a 5000 ms connect timeout on top of the bounded DNS step.
     */
    internal val client = OkHttpClient.Builder()
            .dns(DNS)
            .connectTimeout(5 * 1000.toLong(), TimeUnit.MILLISECONDS)
            .build()

    fun getData(urlStr: String, forceHttps: Boolean, userAgent: String): Deferred<String> {
        // Uses the IO dispatcher because execute blocks; a failed call is rethrown from await, and
        // a missing body becomes an empty string.
        return GlobalScope.async(Dispatchers.IO) {
            val url = if (forceHttps) urlStr.toHttpsScheme() else urlStr
            val request = Request.Builder()
                    .url(url)
                    .header(USER_AGENT_HEADER, userAgent)
                    .build()
            client.newCall(request).execute().use { response ->
                response.body?.string().orEmpty()
            }
        }
    }

    fun touch(uri: Uri, forceHttps: Boolean, userAgent: String) {
        if (Uri.EMPTY == uri) return
        GlobalScope.launch {
            val url = uri.toString().let { if (forceHttps) it.toHttpsScheme() else it }
            runCatching {
                val request = Request.Builder()
                        .url(url)
                        .header(USER_AGENT_HEADER, userAgent)
                        .build()
                // Closing the response releases its connection; runCatching drops any error, so
                // the caller never learns the outcome.
                client.newCall(request).execute().close()
            }
        }
    }

    private fun String.toHttpsScheme(): String {
        return this.replaceFirst("http://", "https://")
    }
}
