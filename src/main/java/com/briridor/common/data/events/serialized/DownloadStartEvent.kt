/*
 * Represents the event for the start of a download, as an immutable data class that Moshi maps to
 * snake_case JSON keys through the @Json names. Only assetId, assetUuid and extraData must be
 * supplied. The event name defaults to download_start, and the device, user and timing fields come
 * from DeviceInfo helpers evaluated at each construction that omits them.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter = true asks Moshi's code generator for an adapter of this class, which applies
 * these defaults to keys missing from the JSON.
 */
@JsonClass(generateAdapter = true)
data class DownloadStartEvent (
        @Json(name = "asset_id")
        val assetId: String,
        @Json(name = "asset_uuid")
        override val assetUuid: String?,
        @Json(name = "event_data")
        val extraData: LongEventData,
        @Json(name = "event_name")
        override val event: String = "download_start",
        @Json(name = "event_custom")
        override val custom: Boolean = false,
        @Json(name = "uuid")
        override val uuid: String = DeviceInfo.defaultUuid(),
        @Json(name = "timestamp")
        override val timestamp: Long = DeviceInfo.defaultTimestamp(),
        @Json(name = "user_id")
        override val userId: String = DeviceInfo.defaultUserId(),
        @Json(name = "application_state")
        override val appState: String = DeviceInfo.defaultAppState(),
        @Json(name = "device_type")
        override val deviceType: String = DeviceInfo.defaultDeviceType(),
        @Json(name = "operating_system")
        override val os: String = DeviceInfo.defaultOs(),
        @Json(name = "bearer")
        val bearer: String = DeviceInfo.defaultBearer()
) : BaseEvent() {

    /**
     * The value is the same for every instance. As a getter with no backing field and no
     * constructor parameter, it is neither read nor written by the JSON adapter.
     */
    override val networkType: Int get() = 4
}
