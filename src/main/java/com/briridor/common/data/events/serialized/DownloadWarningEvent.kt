/*
 * Declares the download_warning event as a Moshi-serializable data class that uses the same JSON
 * keys as the download start adapter. Omitted fields are filled from DeviceInfo.EventDefaults, and
 * the private fields are exposed through DeviceInfo's overridden properties.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DownloadWarningEvent(
    @Json(name = "asset_id") val assetId: String,
    @Json(name = "asset_uuid") private val assetUuid: String?,
    @Json(name = "event_data") val extraData: StringAndLongEventData,
    @Json(name = "event_name") private val event: String = "download_warning",
    @Json(name = "event_custom") private val custom: Boolean = false,
    @Json(name = "uuid") private val uuid: String = DeviceInfo.EventDefaults.defaultUuid(),
    @Json(name = "timestamp") private val timestamp: Long = DeviceInfo.EventDefaults.defaultTimestamp(),
    @Json(name = "user_id") val userId: String = DeviceInfo.EventDefaults.defaultUserId(),
    @Json(name = "application_state") private val appState: String = DeviceInfo.EventDefaults.defaultAppState(),
    @Json(name = "device_type") val deviceType: String = DeviceInfo.EventDefaults.defaultDeviceType(),
    @Json(name = "operating_system") val os: String = DeviceInfo.EventDefaults.defaultOs(),
    @Json(name = "bearer") val bearer: String = DeviceInfo.EventDefaults.defaultBearer()
) : DeviceInfo() {
    /**
     * These overrides map DeviceInfo's properties onto the event's fields, so deviceId returns
     * asset_uuid and availableSpace returns the timestamp.
     */
    override val deviceId: String?
        get() = assetUuid

    override val networkName: String
        get() = event

    override val deviceModel: String
        get() = uuid

    override val availableSpace: Long
        get() = timestamp

    override val isNetworkAvailable: Boolean
        get() = custom

    override val appVersion: String
        get() = appState

    /**
     * Always 7, whatever the parsed fields hold.
     */
    override val networkType: Int
        get() = 7
}
