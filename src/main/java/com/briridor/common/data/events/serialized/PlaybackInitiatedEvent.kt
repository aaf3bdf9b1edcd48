package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates this class's adapter at build time. Keys with defaults may be missing from the
 * JSON, but asset_id may not, and each default reads BaseEvent when an instance is built.
 */
@JsonClass(generateAdapter = true)
data class PlaybackInitiatedEvent(
    @Json(name = "asset_id")
    val assetId: String,
    @Json(name = "asset_uuid")
    override val assetUuid: String?,
    @Json(name = "event_name")
    override val event: String = "playback_initiated",
    @Json(name = "event_custom")
    override val custom: Boolean = false,
    @Json(name = "uuid")
    override val uuid: String = BaseEvent.deviceModel,
    @Json(name = "timestamp")
    override val timestamp: Long = BaseEvent.availableSpace,
    @Json(name = "user_id")
    override val userId: String = BaseEvent.userId,
    @Json(name = "application_state")
    override val appState: String = BaseEvent.appVersion,
    @Json(name = "device_type")
    override val deviceType: String = BaseEvent.deviceType,
    @Json(name = "operating_system")
    override val os: String = BaseEvent.operatingSystem,
    @Json(name = "bearer")
    val bearer: String = BaseEvent.bearer
) : BaseEvent() {
    
    /**
     * Has no backing field, so the generated adapter neither reads nor writes it.
     */
    override val networkType: Int
        get() = 15
}
