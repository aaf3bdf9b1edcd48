/*
 * Holds a playback-stop event as an immutable data class, mapped to JSON by Moshi through the
 * @Json key names. Only the asset id, asset uuid and event data must be passed. Every other
 * property falls back to a default when its argument is omitted: false, or a value from
 * DeviceInfo.EventDefaults, computed on each such constructor call.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Event sent when playback stops.
 * @property event The event name, "play_stop" by default.
 */
@JsonClass(generateAdapter = true)
internal data class PlayStopEvent(
    @Json(name = "asset_id") val assetId: String,
    @Json(name = "asset_uuid") override val assetUuid: String?,
    @Json(name = "event_data") val extraData: LongEventData,
    @Json(name = "event_name") override val event: String = "play_stop",
    @Json(name = "event_custom") override val custom: Boolean = false,
    @Json(name = "uuid") override val uuid: String = DeviceInfo.EventDefaults.defaultUuid(),
    @Json(name = "timestamp") override val timestamp: Long = DeviceInfo.EventDefaults.defaultTimestamp(),
    @Json(name = "user_id") override val userId: String = DeviceInfo.EventDefaults.defaultUserId(),
    @Json(name = "application_state") override val appState: String = DeviceInfo.EventDefaults.defaultAppState(),
    @Json(name = "device_type") override val deviceType: String = DeviceInfo.EventDefaults.defaultDeviceType(),
    @Json(name = "operating_system") override val os: String = DeviceInfo.EventDefaults.defaultOs(),
    @Json(name = "bearer") val bearer: String = DeviceInfo.EventDefaults.defaultBearer()
) : BaseEvent() {
    /**
     * Returns 12 for every instance, whatever the constructor arguments.
     */
    override val networkType: Int
        get() = 12
}
