package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Event data carrying both a [String] and a [Long] in JSON
 */
@JsonClass(generateAdapter = true)
data class StringAndLongEventData(@Json(name = "sData") val sData: String, @Json(name = "lData") val lData: Long)
