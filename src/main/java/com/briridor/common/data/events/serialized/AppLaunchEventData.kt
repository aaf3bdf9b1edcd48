package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Data of the app launch event: the launch count, and the device memory and storage in MiB
 * (-1 where unknown).
 */
@JsonClass(generateAdapter = true)
data class AppLaunchEventData(
    @Json(name = "app_launch_count") val appLaunchCount: Long,
    @Json(name = "device_memory_available") val deviceMemoryAvailable: Long,
    @Json(name = "device_memory_total") val deviceMemoryTotal: Long,
    @Json(name = "device_storage_available") val deviceStorageAvailable: Long,
    @Json(name = "device_storage_total") val deviceStorageTotal: Long
)
