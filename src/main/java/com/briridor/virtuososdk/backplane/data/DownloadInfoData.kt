/*
 * Holds a required integer total_downloads and a required list of DownloadsPerDevice entries.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)data class DownloadInfoData(
        @Json(name = "total_downloads")
        val totalDownloads: Int,
        @Json(name = "downloads")
        val downloads: List<DownloadsPerDevice>
)
