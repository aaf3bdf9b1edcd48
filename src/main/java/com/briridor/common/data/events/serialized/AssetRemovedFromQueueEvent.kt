package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The defaults call DeviceInfo each time an instance is built, so values missing from JSON reflect
 * the device at parse time.
 */
@JsonClass(generateAdapter = true)
data class AssetRemovedFromQueueEvent (
    @Json(name = "asset_id")
    val assetId: String,
    @Json(name = "asset_uuid")
    override val assetUuid: String?,
    @Json(name = "event_data")
    val extraData: LongEventData,
    @Json(name = "event_name")
    override val event: String = "asset_removed_from_queue",
    @Json(name = "event_custom")
    override val custom: Boolean = false,
    @Json(name = "uuid")
    override val uuid: String = DeviceInfo.uuid(),
    @Json(name = "timestamp")
    override val timestamp: Long = DeviceInfo.timestamp(),
    @Json(name = "user_id")
    override val userId: String = DeviceInfo.userId(),
    @Json(name = "application_state")
    override val appState: String = DeviceInfo.appState(),
    @Json(name = "device_type")
    override val deviceType: String = DeviceInfo.deviceType(),
    @Json(name = "operating_system")
    override val os: String = DeviceInfo.os(),
    @Json(name = "bearer")
    val bearer: String = DeviceInfo.bearer()
): DeviceInfo() {

    /**
     * Fixed for this event type; no field affects it.
     */
    override val networkType: Int
        get() = 3
}
