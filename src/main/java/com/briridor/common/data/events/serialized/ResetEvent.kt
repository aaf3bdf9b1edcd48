/*
 * ResetEvent is an event model whose JSON form Moshi maps through the Json key names. Every field
 * except event_data has a default. String defaults other than the event name come from
 * EventDefaults, and those defaults are evaluated each time an instance is built.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter = true makes Moshi's code generation use ResetEventJsonAdapter for this class
 * instead of reflection.
 */
@JsonClass(generateAdapter = true)
data class ResetEvent(
    @Json(name = "event_data") val extraData: StringEventData,
    @Json(name = "event_name") override val event: String = "reset",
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
     * The value is a fixed constant for this event type and is not part of the JSON.
     */
    override val networkType: Int get() = 13
}
