/*
 * Holds two required JSON lists: plain asset strings under assets and AssetData entries under
 * assets_detailed.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)data class DownloadRemovedData(
        @Json(name = "assets")
        val assets: List<String>,
        @Json(name = "assets_detailed")
        val detailedAssets: List<AssetData>
)
