/*
 * Wraps an optional ServerErrorPayload under the response_header key, with static helpers to build
 * one and to convert it to and from JSON text.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/**
 *  Representation of an error response from the server.
 *
 */
@JsonClass(generateAdapter = true)
class ServerErrorResponse {

    @Json(name = "response_header")
    var responseData: ServerErrorPayload? = null

    val result: ServerErrorPayload? get() = responseData

    companion object {
        private val errorAdapter: JsonAdapter<ServerErrorResponse> by lazy {
            Moshi.Builder().build().adapter(ServerErrorResponse::class.java)
        }
        fun create(responseCode: Int, msg: String, statusCode: Int): ServerErrorResponse {
            val obj = ServerErrorResponse()
            // The timestamp is the current wall-clock time in milliseconds.
            obj.responseData = ServerErrorPayload(System.currentTimeMillis(), responseCode, msg, statusCode)
            return obj
        }
        fun toJson(response: ServerErrorResponse) = errorAdapter.toJson(response)
        /**
         * Returns null when the JSON text is the literal null.
         */
        fun fromJson(json: String) = errorAdapter.fromJson(json)
    }

}
