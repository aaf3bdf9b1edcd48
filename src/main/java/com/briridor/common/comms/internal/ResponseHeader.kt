package com.briridor.common.comms.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter. response_code and response_string map to responseCode and
 * responseString.
 */
@JsonClass(generateAdapter = true)
data class ResponseHeader(
    val timestamp: Long,
    @Json(name = "response_code")
    val responseCode: Int,
    @Json(name = "response_string")
    val responseString: String
)
