/*
 * Holds the numeric payload of a download-complete event, which is two longs and one double, each
 * required and non-null.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DownloadCompleteEventData(
        @Json(name = "lData") val lData: Long,
        @Json(name = "asset_duration") val assetDuration: Long,
        @Json(name = "download_elapse") val downloadElapse: Double
)
