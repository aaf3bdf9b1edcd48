/*
 * Finds a remote resource's total size in bytes by one of two probes on a shared OkHttp client: a
 * HEAD request read from Content-Length, or a one-byte ranged GET read from the total after the
 * slash in Content-Range. Each fetch suspends in Call.await, passes the response to its parse
 * method and closes it through use. The parsers return 0 when the status is not 2xx or the header
 * is missing or misshapen, and throw IOException when its number won't parse.
 */
package app.download.http

import app.clock.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ContentSizeFetcher(
    maxConcurrentRequests: Int = 5,
    maxConcurrentReads: Int = 5,
    dispatcher: CoroutineDispatcher = Executors.newFixedThreadPool(maxConcurrentReads).asCoroutineDispatcher(),
    interceptor: Interceptor? = null
) {
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .apply {
                if (interceptor != null) addInterceptor(interceptor)
            }.build().apply {
                // Here this.dispatcher is OkHttp's call dispatcher, not the coroutine dispatcher
                // parameter; maxRequests caps how many enqueued calls run at once, so with the
                // default of 5 a sixth await waits in OkHttp's queue.
                this.dispatcher.maxRequests = maxConcurrentRequests
            }

    fun parseContentLength(response: Response): Long =
        try {
            if (response.isSuccessful) {
                val contentLengthHeader: String? = response.header("Content-Length")
                if (contentLengthHeader != null) {
                    val size = contentLengthHeader.toLong()
                    // A value of 0 or below is reported but still returned, so a header of -5
                    // yields -5.
                    if (size <= 0L) {
                        Logger.DashLog.e("Expected size from Content-Length request was invalid. Response: ${response.headers},  URL: ${response.request.url}")
                    }
                    size
                } else {
                    Logger.DashLog.e("Missing Content-Length property in Response: ${response.headers}, URL: ${response.request.url}")
                    0L
                }
            } else {
                Logger.DashLog.e("HEAD request failed with HTTP error code ${response.code}, URL: ${response.request.url}")
                0L
            }
        } catch (x: NumberFormatException) {
            throw IOException("Invalid Content-Length found. Response: ${response.headers},  URL: ${response.request.url}", x)
        }

    suspend fun fetchContentLength(url: String) =
        client.newCall(
            Request.Builder()
                .head()
                .url(url)
                .build()
        ).await().use {
            parseContentLength(it)
        }

    fun parseContentRange(response: Response): Long =
        try {
            if (response.isSuccessful) {
                val contentRangeHeader: String? = response.header("Content-Range")
                if (contentRangeHeader != null) {
                    val parts: List<String> = contentRangeHeader.split("/")
                    if (parts.size == 2) {
                        val size = parts[1].toLong()
                        if (size <= 0L) {
                            Logger.DashLog.e("Expected size from Content-Range request was invalid. Response: ${response.headers},  URL: ${response.request.url}")
                        }
                        size
                    } else {
                        Logger.DashLog.e("Unexpected format for Content-Range property (${contentRangeHeader}) in Response: ${response.headers}, URL: ${response.request.url}")
                        0L
                    }
                } else {
                    Logger.DashLog.e("Missing Content-Range property in Response: ${response.headers}, URL: ${response.request.url}")
                    0L
                }
            } else {
                Logger.DashLog.e("GET Range request failed with HTTP error code ${response.code}, URL: ${response.request.url}")
                0L
            }
        } catch (x: NumberFormatException) {
            throw IOException("Invalid Content-Range found. Response: ${response.headers},  URL: ${response.request.url}", x)
        }

    suspend fun fetchContentRange(url: String) =
        client.newCall(
            Request.Builder()
                .url(url)
                .addHeader("Range", "bytes=1-1")
                .build()
        ).await().use {
            parseContentRange(it)
        }
}
