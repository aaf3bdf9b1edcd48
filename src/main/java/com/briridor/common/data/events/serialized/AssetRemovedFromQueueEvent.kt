/*
 * Event model recording that an asset was removed from a queue, serialised by a Moshi-generated
 * adapter. It inherits from BaseEvent and fills the event name with a fixed default and the other
 * metadata through EventDefaults calls.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only assetId, assetUuid and extraData lack defaults. The EventDefaults calls run again for each
 * construction that omits those arguments.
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
    override val uuid: String = EventDefaults.defaultUuid(),
    @Json(name = "timestamp")
    override val timestamp: Long = EventDefaults.defaultTimestamp(),
    @Json(name = "user_id")
    override val userId: String = EventDefaults.defaultUserId(),
    @Json(name = "application_state")
    override val appState: String = EventDefaults.defaultAppState(),
    @Json(name = "device_type")
    override val deviceType: String = EventDefaults.defaultDeviceType(),
    @Json(name = "operating_system")
    override val os: String = EventDefaults.defaultOs(),
    @Json(name = "bearer")
    val bearer: String = EventDefaults.defaultBearer()
): BaseEvent() {

    /**
     * The getter returns the constant 3 for every instance and has no backing field.
     */
    override val networkType: Int
        get() = 3
}
