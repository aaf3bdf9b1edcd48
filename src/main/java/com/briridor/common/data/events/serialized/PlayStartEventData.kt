/*
 * Carries the single required ttff number nested under PlayStartEvent's event_data.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayStartEventData(
    @Json(name = "ttff") val ttff: Double
)
