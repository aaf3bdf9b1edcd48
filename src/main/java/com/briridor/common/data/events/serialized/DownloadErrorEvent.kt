/*
 * Declares the serialized download-error event: four payload fields the caller supplies and nine
 * metadata fields with defaults, each mapped to a JSON key. It also overrides DeviceInfo
 * properties so that each one reads back from one of those fields or returns a constant. Instances
 * are read and written by the matching Moshi adapter, which mirrors the same keys and defaults.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Each default calls its DeviceInfo.EventDefaults function only when the caller omits that
 * argument, so omitting uuid or timestamp gives each new instance the result of a new call.
 */
@JsonClass(generateAdapter = true)
data class DownloadErrorEvent(
    @Json(name = "asset_id")
    val assetId: String,
    @Json(name = "asset_uuid")
    val assetUuid: String?,
    @Json(name = "event_data")
    val extraData: StringAndLongEventData,
    @Json(name = "fastplay")
    val fastplay: Boolean,

    @Json(name = "event_name")
    val event: String = "download_error",
    @Json(name = "event_custom")
    val custom: Boolean = false,
    @Json(name = "uuid")
    val uuid: String = DeviceInfo.EventDefaults.defaultUuid(),
    @Json(name = "timestamp")
    val timestamp: Long = DeviceInfo.EventDefaults.defaultTimestamp(),
    @Json(name = "user_id")
    val userId: String = DeviceInfo.EventDefaults.defaultUserId(),
    @Json(name = "application_state")
    val appState: String = DeviceInfo.EventDefaults.defaultAppState(),
    @Json(name = "device_type")
    val deviceType: String = DeviceInfo.EventDefaults.defaultDeviceType(),
    @Json(name = "operating_system")
    val os: String = DeviceInfo.EventDefaults.defaultOs(),
    @Json(name = "bearer")
    val bearer: String = DeviceInfo.EventDefaults.defaultBearer()
) : DeviceInfo() {

    override val isNetworkAvailable: Boolean
        get() = custom

    override val deviceId: String?
        get() = assetUuid

    override val networkType: Int
        get() = 6

    override val availableSpace: Long
        get() = timestamp

    override val deviceModel: String
        get() = uuid

    override val networkName: String
        get() = event

    override val appVersion: String
        get() = appState

}
