/*
 * Describes one max_error_reset event as a Moshi data class extending BaseEvent. Only asset_id and
 * a nullable asset_uuid have to be supplied. The event name, custom flag, uuid, timestamp, user,
 * state, device, OS and bearer fall back to fixed values or EventDefaults calls when omitted.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MaxErrorResetEvent(
    @Json(name = "asset_id") val assetId: String,
    @Json(name = "asset_uuid") override val assetUuid: String?,
    @Json(name = "event_name") override val event: String = "max_error_reset",
    @Json(name = "event_custom") override val custom: Boolean = false,
    @Json(name = "uuid") override val uuid: String = EventDefaults.defaultUuid(),
    @Json(name = "timestamp") override val timestamp: Long = EventDefaults.defaultTimestamp(),
    @Json(name = "user_id") override val userId: String = EventDefaults.defaultUserId(),
    @Json(name = "application_state") override val appState: String = EventDefaults.defaultAppState(),
    @Json(name = "device_type") override val deviceType: String = EventDefaults.defaultDeviceType(),
    @Json(name = "operating_system") override val os: String = EventDefaults.defaultOs(),
    @Json(name = "bearer") val bearer: String = EventDefaults.defaultBearer()
) : BaseEvent() {
    /**
     * Fixed per class in the body rather than the constructor, so the adapter below neither reads
     * nor writes it.
     */
    override val networkType: Int
        get() = 8
}
