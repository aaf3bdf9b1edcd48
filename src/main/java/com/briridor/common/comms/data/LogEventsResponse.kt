/*
 * Models the log events response, which holds the response header plus an optional list of
 * per-event errors, parsed from a JSON string.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseHeader
import app.clock.Logger
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
internal data class LogEventsResponse(
    @Json(name = "response_header")
    val header: ResponseHeader,
    @Json(name = "event_error")
    val errors: List<LogEventResponseItem>?) {

    companion object {
        private val responseAdapter by lazy { Moshi.Builder().build().adapter(LogEventsResponse::class.java) }
        /**
         * A JsonDataException, such as a missing header, is logged and becomes null; other
         * exceptions from the adapter propagate to the caller.
         */
        internal fun fromJson(json: String): LogEventsResponse? {
            return try {
                responseAdapter.fromJson(json)
            } catch (j: JsonDataException) {
                Logger.dashLog.logError(j)
                null
            }
        }
    }
}
