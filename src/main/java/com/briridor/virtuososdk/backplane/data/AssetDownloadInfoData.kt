/*
 * Pairs a total download count with a per-device breakdown, read from the total_downloads and
 * downloads JSON keys.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AssetDownloadInfoData(
        @Json(name = "total_downloads")
        val totalDownloads: Int,
        @Json(name = "downloads")
        val downloads: List<AssetDownloadsPerDevice>
) {

}
