/*
 * Models the analytics event recorded when a download finishes, and Moshi serializes it by field
 * name. Each instance carries the asset id, an optional asset uuid and a nested
 * DownloadCompleteEventData. The event name defaults to "download_complete". The uuid, timestamp,
 * user, app state, device, OS and bearer values default to DeviceInfo.EventDefaults calls, which
 * Kotlin evaluates on each construction that omits them.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DownloadCompleteEvent(
        @Json(name = "asset_id") val assetId: String,
        @Json(name = "asset_uuid") override val assetUuid: String?,
        @Json(name = "event_data") val extraData: DownloadCompleteEventData,
        @Json(name = "event_name") override val event: String = "download_complete",
        @Json(name = "event_custom") override val custom: Boolean = false,
        @Json(name = "uuid") override val uuid: String = DeviceInfo.EventDefaults.defaultUuid(),
        @Json(name = "timestamp") override val timestamp: Long = DeviceInfo.EventDefaults.defaultTimestamp(),
        @Json(name = "user_id") override val userId: String = DeviceInfo.EventDefaults.defaultUserId(),
        @Json(name = "application_state") override val appState: String = DeviceInfo.EventDefaults.defaultAppState(),
        @Json(name = "device_type") override val deviceType: String = DeviceInfo.EventDefaults.defaultDeviceType(),
        @Json(name = "operating_system") override val os: String = DeviceInfo.EventDefaults.defaultOs(),
        @Json(name = "bearer") val bearer: String = DeviceInfo.EventDefaults.defaultBearer()
) : BaseEvent() {
    override val networkType: Int
        get() = 5
}
