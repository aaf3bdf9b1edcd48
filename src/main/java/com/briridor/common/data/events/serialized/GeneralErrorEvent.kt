package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only event_data is required; every other field falls back to its default when absent, so
 * event_name becomes "general_error".
 */
@JsonClass(generateAdapter = true)
data class GeneralErrorEvent(
    @Json(name = "event_data") val extraData: GeneralErrorEventData,
    @Json(name = "event_name") val event: String = "general_error",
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
     * This constant, 108, differs from the 105 in FastplayTriggeredEvent; the remaining getters
     * return event fields.
     */
    override fun getNetworkType(): Int = 108
    override fun getAvailableSpace(): Long = timestamp
    override fun isNetworkAvailable(): Boolean = custom
    override fun getDeviceModel(): String = uuid
    override fun getAppVersion(): String = appState
    override fun getNetworkName(): String = event
}
