/*
 * Carries everything execute gathered for one request: the raw OkHttp response, body text, outcome
 * flags, chosen error and timings.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.data.ServerErrorResponse
import okhttp3.Response

/**
 * parsedResponse is the only mutable property, and execute leaves it null.
 */
internal data class ServerResponse(
    val response: Response?,
    val responseBody: String?,
    val isUntrustedClock: Boolean,
    val isCancelled: Boolean,
    val isNotStartedUp: Boolean,
    val isRequestOk: Boolean,
    val serverError: ServerErrorResponse? = null,
    val requestTime: Long = 0L,
    val responseTime: Long = 0L,
    val receiveTicks: Long = 0L,
    var parsedResponse: Any? = null
)
