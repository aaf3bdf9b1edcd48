package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Data of the fastplay enabled event.
 */
@JsonClass(generateAdapter = true)
data class FastplayEnabledEventData(
    @Json(name = "cache_size") val cacheSize: Long,
    @Json(name = "enable_time") val enableTime: Long
)
