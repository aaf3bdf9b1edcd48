/*
 * Holds one device's download counts: total, current and pending, each read from its own
 * snake-case JSON key alongside the device string.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AssetDownloadsPerDevice(
        @Json(name = "device")
        val device: String,
        @Json(name = "total_downloads")
        val totalDownloads: Int,
        @Json(name = "current_downloads")
        val currDownloads: Int,
        @Json(name = "pending_downloads")
        val pendingDownloadsC: Int
)
