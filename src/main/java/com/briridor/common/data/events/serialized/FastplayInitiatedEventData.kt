/*
 * Holds the payload carried under event_data: byte and segment counts for the fastplay download,
 * the DRM status, and the play manifest's hash and URL.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No property is nullable or has a default, so parsing fails if any of the nine keys is missing or
 * null.
 */
@JsonClass(generateAdapter = true)
data class FastplayInitiatedEventData (
    @Json(name = "downloaded_fastplay_bytes")
    val downloadedFastplayBytes: Long,
    @Json(name = "downloaded_fastplay_seg")
    val downloadedFastplaySeg: Long,
    @Json(name = "drm_status")
    val drmStatus: String,
    @Json(name = "expected_fastplay_bytes")
    val expectedFastplayBytes: Long,
    @Json(name = "filled_fastplay_bytes")
    val filledFastplayBytes: Long,
    @Json(name = "filled_fastplay_seg")
    val filledFastplaySeg: Long,
    @Json(name = "play_manifest_hash")
    val playManifestHash: String,
    @Json(name = "play_manifest_url")
    val playManifestUrl: String,
    @Json(name = "total_fastplay_seg")
    val totalFastplaySeg: Long
)
