package com.briridor.common.comms.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The download settings sent with a device request: the ids of the devices to enable and to
 * disable for download. Either list may be null.
 */
@JsonClass(generateAdapter = true)
data class DownloadSettingsRequestInfo(
    @Json(name = "devices_enabled")
    val devicesEnabled: List<String>?,
    @Json(name = "devices_disabled")
    val devicesDisabled: List<String>?
)
