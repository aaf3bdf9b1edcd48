/*
 * Describes a fastplay-triggered analytics event that Moshi maps to and from JSON through the
 * snake_case names in its annotations, filling omitted fields from EventDefaults; it also stands
 * in as a DeviceInfo by answering each inherited property with one of its own fields.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FastplayTriggeredEvent(
    @Json(name = "asset_id") val assetId: String,
    @Json(name = "asset_uuid") val assetUuid: String?,
    @Json(name = "event_name") val event: String = "fastplay_triggered",
    @Json(name = "event_custom") val custom: Boolean = true,
    @Json(name = "uuid") val uuid: String = EventDefaults.defaultUuid(),
    @Json(name = "timestamp") val timestamp: Long = EventDefaults.defaultTimestamp(),
    @Json(name = "user_id") val userId: String = EventDefaults.defaultUserId(),
    @Json(name = "application_state") val appState: String = EventDefaults.defaultAppState(),
    @Json(name = "device_type") val deviceType: String = EventDefaults.defaultDeviceType(),
    @Json(name = "operating_system") val os: String = EventDefaults.defaultOs(),
    @Json(name = "bearer") val bearer: String = EventDefaults.defaultBearer()
): DeviceInfo() {
    /**
     * Each DeviceInfo property reads a field of this event, so availableSpace, for example,
     * returns the timestamp and deviceId returns the nullable assetUuid.
     */
    override val deviceId: String? get() = assetUuid
    override val availableSpace: Long get() = timestamp
    override val networkType: Int get() = 105
    override val isNetworkAvailable: Boolean get() = custom
    override val deviceModel: String get() = uuid
    override val appVersion: String get() = appState
    override val networkName: String get() = event
}
