/*
 * Sends one signed JSON POST to a path under the stored server URL and turns the outcome into a
 * ServerResponse. Subclasses supply path() and may override buildPayload(). execute is the public
 * entry point and calls executeRequest. executeRequest builds the URL, waits for the push session
 * to be active, signs the payload with the stored private key and sends it over an OkHttp client
 * set up from NetworkConfig. It also records timings and outcome flags on the instance. execute
 * then reads those flags and the HTTP code to choose or parse a ServerErrorResponse, and closes
 * the body.
 */
package com.briridor.common.comms.internal

import android.content.Context
import android.net.TrafficStats
import android.os.SystemClock
import android.util.Base64
import app.clock.Logger
import app.clock.Logger.dashLog
import app.clock.NetworkConfig
import app.download.model.PushSessionState
import app.storage.PreferenceStore
import com.briridor.common.comms.ServerComms
import com.briridor.common.comms.data.ServerErrorResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

internal abstract class BackplaneRequest {

    companion object {
        /**
         * Built on first use by Kotlin's synchronized lazy, then shared by every instance; it
         * writes a default RequestPayload for subclasses that keep the base buildPayload.
         */
        private val basePayloadAdapterLazy: Lazy<JsonAdapter<RequestPayload>> = lazy {
            val moshi = Moshi.Builder().build()
            moshi.adapter(RequestPayload::class.java)
        }

        private fun getBasePayloadAdapter(): JsonAdapter<RequestPayload> = basePayloadAdapterLazy.value

        private fun hostOf(address: String): String {
            val url = URL(address)
            val hostPart = url.host
            val portPart = url.port

            val host = if (portPart > -1) {
                "$hostPart:$portPart"
            } else {
                hostPart
            }

            Logger.dashLog.warn(">>>>>>> ================================== getHost: $host")
            return host
        }
    }
    /**
     * These outcome flags are set by executeRequest and read by execute. They are never cleared,
     * so one instance represents one attempt.
     */
    private var cancelled: Boolean = false

    private var untrustedClock: Boolean = false
    private var notStartedUp: Boolean = false

    /**
     * Taken from SystemClock.elapsedRealtime, so the measured duration does not shift when the
     * wall clock is changed.
     */
    private var startElapsedTime: Long = 0
    private var endElapsedTime: Long = 0

    protected fun getEndElapsedTime(): Long {
        return endElapsedTime
    }

    /**
     * Wall-clock millis read just before the call; responseTime is derived from it plus the
     * elapsed duration, not from a second wall-clock reading.
     */
    private var requestTime: Long = 0

    protected fun getRequestTime(): Long {
        return requestTime
    }
    private var responseTime: Long = 0

    protected fun getResponseTime(): Long {
        return responseTime
    }
    private var requestOk: Boolean = false

    /**
     * executeRequest calls this once and uses the same string for the HMAC input and the POST
     * body, so the signed and sent bodies are identical.
     */
    open fun buildPayload(): String = getBasePayloadAdapter().toJson(RequestPayload())

    /**
     * When true, executeRequest waits for the push session to be active before sending anything.
     */
    private var clockCheckEnabled = true

    /**
     * Returns null when there is no URL, the session never becomes active, cancelled is set or no
     * private key is stored, setting the matching flag first. Otherwise it returns the live OkHttp
     * response, a built 401 in place of a real 401, or a built 598 when an exception occurs after
     * the request exists. It blocks the calling thread for both the wait and the HTTP call.
     */
    protected fun executeRequest(context: Context): Response? {
        val safeUrl = buildUrl(context)
        var request: Request? = null

        // A missing base URL is treated as not registered, and execute reports it that way.
        if (safeUrl == null) {
            dashLog.warn("Attempted to post Backplane request, but URL is nil. Most like this means that the SDK hasn't registered with the backplane yet.")
            notStartedUp = true
            return null
        }

        if (clockCheckEnabled) {
            val session = PushSessionState.getOrCreate(context)
            if (!session.isActive) {
                dashLog.warn("Attempted to post Backplane request, but trusted clock null or untrusted.")

                session.next

                //
                // Poll until the clock becomes trusted. If it is still not trusted
                // afterwards, return an error and do not continue with the request.
                //
                val maxPollTime = 100
                // 100 polls of 50 ms block this thread for about 5 seconds at most before giving
                // up with untrustedClock set.
                for (index in 0 until maxPollTime) {
                    if (session.isActive) {
                        break
                    }
                    Thread.sleep(50)
                }

                if (!session.isActive) {
                    untrustedClock = true
                    return null
                }
            }
        }

        dashLog.debug(">>>>>>> ==================================")
        dashLog.debug("url: {$safeUrl}")
        dashLog.debug(">>>>>>> ==================================")

        var response: Response? = null

        if (cancelled) return null
        try {
            val payload = buildPayload()

            // The key comes from the same preference store as the server URL; a missing or empty
            // key is reported as not started up rather than as a network failure.
            val prefStore = PreferenceStore.create(context)
            val privateKey = prefStore.getData().privateKey
            val host: String = hostOf(safeUrl)

            if (privateKey.isNullOrEmpty()) {
                dashLog.error("cannot sign request: no private key supplied: Must call startup(): url $safeUrl")
                notStartedUp = true
                return null
            }

            val helper = NetworkConfig

            // The HMAC input joins, in this order, the method line, host, full URL without query,
            // JSON body and the Base64 form of the key, with newlines between them; changing any
            // part or the order changes the signature.
            val computedSha = helper.hmacSha256Parts(privateKey,
                listOf("POST\n",
                       host,
                       "\n",
                       safeUrl,
                       "\n",
                       payload,
                       "\n",
                       Base64.encodeToString(privateKey.toByteArray(), Base64.NO_WRAP)))

            // The signature travels as the sig query parameter, while the signed URL is the one
            // without it.
            val encodedUrl = "$safeUrl?sig=$computedSha"

            // Connect and read timeouts are each 30 000 ms; a timeout surfaces as an exception and
            // is handled in the catch below.
            val clientBuilder = OkHttpClient.Builder()
                .connectTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(30 * 1000, TimeUnit.MILLISECONDS)

            // The custom TLS setup is applied only when NetworkConfig supplies both a socket
            // factory and a trust manager, since OkHttp's sslSocketFactory takes them as a pair.
            val socketFactory = helper.socketFactory
            if (socketFactory != null) {
                val trustManager = helper.trustManager
                if (trustManager != null)
                    clientBuilder.sslSocketFactory(socketFactory, trustManager)
            }

            helper.applyProxy(clientBuilder)
            helper.applyTlsCompat(clientBuilder)

            val client = clientBuilder.build()

            dashLog.debug(">>>>>>> ==================================")
            // The Host header carries the same value that went into the signature.
            val headers = Headers.Builder()
                .add("User-Agent", "VirtuosoBackplane client/foo/bar")

            if (host != null)
                headers.add("Host", host)

            headers
                .add("Content-Type", "application/json")

            val reqBuilder = Request.Builder()
            reqBuilder.headers(headers.build())
            reqBuilder.url(encodedUrl)
            if (payload != null) {
                reqBuilder.post(RequestBody.create("application/json".toMediaTypeOrNull(), payload))
                dashLog.debug("sending [$encodedUrl]:$payload")
            }
            request = reqBuilder.build()
            dashLog.debug(">>>>>>> ==================================")

            dashLog.debug(request.headers.toString())
            dashLog.debug(">>>>>>> ==================================")

            // The timestamps bracket only the blocking execute call. With requestTime 1_000_000
            // and 350 ms elapsed, responseTime becomes 1_000_350.
            requestTime = System.currentTimeMillis()
            startElapsedTime = SystemClock.elapsedRealtime()
            response = client.newCall(request).execute()
            endElapsedTime = SystemClock.elapsedRealtime()
            responseTime = requestTime + (endElapsedTime - startElapsedTime)

            response?.let { resp ->
                if(resp.code != 200) {
                    // peekBody leaves the body readable for execute.
                    dashLog.error("FAILURE: " + resp.code + " : " + resp.peekBody(Long.MAX_VALUE) )
                    // A real 401 is swapped for a built response whose body is a
                    // ServerErrorResponse JSON. The original body is closed first so its
                    // connection is released; execute later maps code 401 without reading this
                    // body.
                    if(resp.code == 401) {
                        val responseBuilder = Response.Builder()
                            .protocol(Protocol.HTTP_1_1 )
                            .request(request)
                            .code(resp.code)
                            .message("Unauthorized")
                            .body(ResponseBody.create("application/json".toMediaTypeOrNull(), ServerErrorResponse.toJson(ServerErrorResponse.create(-3, "{failure for ${path()}  [ unauthorised. Correct Keys for signing?]", resp.code))))
                        resp.body?.close()
                        response = responseBuilder.build()
                    }
                } else {
                    // requestOk is set only on HTTP 200; every other path leaves it false.
                    requestOk = true
                }
            }

        } catch (anE: Exception) {
            // The exception class, its message and each stack frame are written into the built
            // error body, one per CRLF-terminated line.
            val stackBuilder = StringBuilder()

            stackBuilder.append("${anE.javaClass.name}\r\n${anE.message}\r\n")
            for (ii in anE.stackTrace) {
                stackBuilder.append("${ii.className}.${ii.methodName} (${ii.fileName}:${ii.lineNumber})\r\n")
            }

            // A 598 response is only synthesised once the request exists. An exception before that
            // returns the current response, usually null, and execute reports it as a null
            // response.
            request?.apply {
                val responseBuilder = Response.Builder()
                    .protocol(Protocol.HTTP_1_1 )
                    .request(request)
                    .code(598)
                    .message("Internal SDK Error")
                    .body(ResponseBody.create("application/json".toMediaTypeOrNull(), ServerErrorResponse.toJson(ServerErrorResponse.create(-10000, "{internal failure for ${path()}  details [ $stackBuilder ]", 598))))
                // Closes any real response obtained before the exception so it is not left open
                // once it is replaced.
                response?.body?.close()
                response = responseBuilder.build()
            }

            dashLog.error(anE)
        }

        return response
    }

    /**
     * NOTE: must be called on background thread
     */
    fun execute(context: Context): ServerResponse {
        // Tag this thread's network traffic for TrafficStats
        TrafficStats.setThreadStatsTag(0xEE000004.toInt())
        // Filled only on HTTP 200 and passed on to ServerResponse as the raw body text.
        var responseString: String? = null
        // The flags this call sets on the instance decide which error is chosen below when it
        // returns null.
        val serverResponse = executeRequest(context)
        // Parse response.
        val errorResponse: ServerErrorResponse? = if (serverResponse == null) {
            // Request failed, status code unknown, but we know what happened
            if(untrustedClock) {
                // An untrusted clock gets its own code, -10001, so it can be told apart from the
                // other null cases, which all share -10000.
                dashLog.debug("request for ${path()} skipped for untrusted clock")
                ServerErrorResponse.create(-10001, "untrusted clock prevented  ${path()}", 598)
            } else {
                if (cancelled)
                    dashLog.debug("request for ${path()} cancelled")
                else if(notStartedUp)
                    dashLog.debug("request for ${path()} skipped as not yet registered")
                else
                    dashLog.debug("FAILURE null response from ${path()}")

                ServerErrorResponse.create(-10000, "null response for  ${path()}", 598)
            }
        } else {
                // Only 401 and 200 get special handling; any other status, including the built
                // 598, becomes a generic -10000 error carrying that status code.
                when (serverResponse.code) {
                    401 -> {
                        ServerErrorResponse.create(-3, "unauthorized", 401)
                    }
                    200 -> {
                        // string() consumes the body, so the close in also below only releases
                        // resources afterwards.
                        responseString = serverResponse.body?.string()!!
                        dashLog.debug("responseString for ${path()}: $responseString")
                        val serverErrorResponse = ServerErrorResponse.fromJson(responseString)
                        // record the HTTP status code on the payload
                        serverErrorResponse?.responseData?.statusCode = serverResponse.code
                        // on response code -5, launch a sync unless this is a register or sync request
                        if (serverErrorResponse?.responseData?.responseCode == -5 && this !is RegisterRequest && this !is SyncRequestEvent) {
                            // launch a new request
                            CoroutineScope(Dispatchers.Default).launch {ServerComms.syncWithServer(context) }
                        }
                        // On success this parsed object is still what fills the error slot,
                        // holding the server's responseData with its statusCode set.
                        serverErrorResponse
                    }
                    else -> {
                        val errorString = "\"unknown api failure for ${path()}\""
                        // The body is read here only to be logged; it is not kept in the returned
                        // ServerResponse.
                        serverResponse.body?.let {
                            val responseBody = it.string()
                            dashLog.error("FAILURE " + responseBody)
                        }
                        ServerErrorResponse.create(-10000, errorString , serverResponse.code)
                    }
                }.also {
                    // release the response body
                    serverResponse.body?.close()
                }
            }
        // receiveTicks is filled from endElapsedTime, the elapsed-realtime reading taken just
        // after the call returned.
        return ServerResponse(serverResponse, responseString, untrustedClock, cancelled, notStartedUp, requestOk, errorResponse, requestTime, responseTime, endElapsedTime)
    }

    /**
     * Relative endpoint joined to the stored server URL; a leading slash is tolerated, and the
     * value also appears in log and error messages.
     */
    abstract fun path(): String

    protected fun buildUrl(context: Context): String? {
        val prefStore = PreferenceStore.create(context)
        val baseUrl = prefStore.getData().serverUrl

        return baseUrl?.let { base ->
            val ensuredBase = if(!base.endsWith("/")) {
                "$base/"
            } else {
                base
            }

            val path = path()
            val endpoint = if(path.startsWith("/")) {
                path.substring(1)
            } else {
                path
            }

            ensuredBase + endpoint
        }
    }
}
