package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only asset_id must be present. A missing asset_uuid becomes null, and every other field falls
 * back to its default, with EventDefaults read when that default is used.
 */
@JsonClass(generateAdapter = true)
data class FastplayTriggeredEvent(
    @Json(name = "asset_id") val assetId: String,
    @Json(name = "asset_uuid") val assetUuid: String?,
    @Json(name = "event_name") val event: String = "fastplay_triggered",
    @Json(name = "event_custom") val custom: Boolean = true,
    @Json(name = "uuid") val uuid: String = EventDefaults.uuid,
    @Json(name = "timestamp") val timestamp: Long = EventDefaults.timestamp,
    @Json(name = "user_id") val userId: String = EventDefaults.userId,
    @Json(name = "application_state") val appState: String = EventDefaults.appState,
    @Json(name = "device_type") val deviceType: String = EventDefaults.deviceType,
    @Json(name = "operating_system") val os: String = EventDefaults.os,
    @Json(name = "bearer") val bearer: String = EventDefaults.bearer
): DeviceInfo() {
    /**
     * These getters return event fields under DeviceInfo names; for example, getAvailableSpace
     * returns the timestamp.
     */
    override fun getDeviceId(): String? = assetUuid
    override fun getAvailableSpace(): Long = timestamp
    override fun getNetworkType(): Int = 105
    override fun isNetworkAvailable(): Boolean = custom
    override fun getDeviceModel(): String = uuid
    override fun getAppVersion(): String = appState
    override fun getNetworkName(): String = event
}
