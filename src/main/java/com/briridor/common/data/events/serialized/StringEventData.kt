package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Event data carrying a single [String] in JSON
 */
@JsonClass(generateAdapter = true)
data class StringEventData(@Json(name = "sData") val sData: String)
