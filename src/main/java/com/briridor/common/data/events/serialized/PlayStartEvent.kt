package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * extraData is non-nullable with no default, so JSON without event_data fails with a
 * missing-property error instead of producing an event.
 */
@JsonClass(generateAdapter = true)
data class PlayStartEvent(
    @Json(name = "asset_id") val assetId: String,
    @Json(name = "asset_uuid") override val assetUuid: String?,
    @Json(name = "event_data") val extraData: PlayStartEventData,
    @Json(name = "event_name") override val event: String = "play_start",
    @Json(name = "event_custom") override val custom: Boolean = false,
    @Json(name = "uuid") override val uuid: String = BaseEvent.uuid(),
    @Json(name = "timestamp") override val timestamp: Long = BaseEvent.timestamp(),
    @Json(name = "user_id") override val userId: String = BaseEvent.userId(),
    @Json(name = "application_state") override val appState: String = BaseEvent.appState(),
    @Json(name = "device_type") override val deviceType: String = BaseEvent.deviceType(),
    @Json(name = "operating_system") override val os: String = BaseEvent.operatingSystem(),
    @Json(name = "bearer") val bearer: String = BaseEvent.bearer()
) : BaseEvent() {
    /**
     * A computed getter outside the constructor, so it is never serialized and is left out of
     * equals and copy.
     */
    override val eventType: Int
        get() = 11
}
