package com.briridor.common.comms.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * represents content of a server error response
 */
@JsonClass(generateAdapter = true)
internal data class ServerErrorPayload(
        @Json(name = "timestamp")
        val timestamp: Long,
        @Json(name = "response_code")
        val code: Int,
        @Json(name = "response_string")
        val message: String,
        @Json(name = "status_code")
        var status: Int? = null
) {
}
