/*
 * Describes a general error analytics event whose cause details sit in a nested
 * GeneralErrorEventData under event_data, with the same defaulted metadata fields and DeviceInfo
 * mapping as FastplayTriggeredEvent.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeneralErrorEvent(
    @Json(name = "event_data") val extraData: GeneralErrorEventData,
    @Json(name = "event_name") val event: String = "general_error",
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
     * DeviceInfo properties again read this event's fields, but unlike FastplayTriggeredEvent
     * deviceId is not overridden here and networkType is a different fixed value.
     */
    override val networkType: Int get() = 108
    override val availableSpace: Long get() = timestamp
    override val isNetworkAvailable: Boolean get() = custom
    override val deviceModel: String get() = uuid
    override val appVersion: String get() = appState
    override val networkName: String get() = event
}
