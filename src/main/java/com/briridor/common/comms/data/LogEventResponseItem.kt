/*
 * Holds one per-event error from the log response: the event's UUID and its failure reason.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class LogEventResponseItem (

    @Json(name = "event_uuid")
    val eventUuid: String,
    @Json(name = "error_reason")
    val errorReason: String
)
