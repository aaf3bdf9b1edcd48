/*
 * Holds one device's download count, read from and written to JSON by a generated Moshi adapter.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DownloadsPerDevice (
        @Json(name = "device") val device: String,
        @Json(name = "total_downloads") val totalDownloads: Int
)
