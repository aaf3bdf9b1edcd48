/*
 * Holds the fields of a server error response read from JSON; statusCode is optional and defaults
 * to null, and code simply returns responseCode.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * represents content of a server error response
 */
@JsonClass(generateAdapter = true)
data class ServerErrorPayload(
        @Json(name = "timestamp")
        val timestamp: Long,
        @Json(name = "response_code")
        val responseCode: Int,
        @Json(name = "response_string")
        val responseString: String,
        @Json(name = "status_code")
        var statusCode: Int? = null
) {
    val code: Int get() = responseCode
}
