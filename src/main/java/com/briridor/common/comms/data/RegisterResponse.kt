/*
 * Defines the parsed response to register and deregister requests, carrying the response header
 * and device information. It offers a string-parsing entry point that builds a Moshi adapter once,
 * on first use, and reuses it afterwards.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import app.clock.Logger

/**
 * Response data class for the register and deregister requests.
 */
@JsonClass(generateAdapter = true)
internal data class RegisterResponse(
        @Json(name = "response_header")
        val header: ResponseHeader,
        @Json(name = "device_information")
        val deviceInfo: ResponseDeviceInfo
) {
    companion object {
        // Created lazily on first use.
        private val responseAdapter: Lazy<JsonAdapter<RegisterResponse>> = lazy {
            Moshi.Builder().build().adapter(RegisterResponse::class.java)
        }

        private val adapter: JsonAdapter<RegisterResponse>
            get() = responseAdapter.value

        /**
         * After logging the exception, returns null when the JSON does not match the expected
         * shape, such as a missing required key; other exceptions from the adapter propagate to
         * the caller.
         */
        fun fromJson(json: String): RegisterResponse? {
            return try {
                adapter.fromJson(json)
            } catch (e: JsonDataException) {
                Logger.log(e)
                null
            }
        }
    }
}
