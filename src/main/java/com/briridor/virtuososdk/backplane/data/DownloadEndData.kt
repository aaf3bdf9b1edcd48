/*
 * Carries three required JSON string fields, asset, uuid and reason, none of which may be null.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DownloadEndData(
        @Json(name = "asset")
        val asset: String,
        @Json(name = "uuid")
        val uuid: String,
        @Json(name = "reason")
        val reason: String
)
