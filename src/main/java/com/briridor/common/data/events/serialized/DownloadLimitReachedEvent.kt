/*
 * Describes the event recorded when a download limit is reached, serialized through Moshi with
 * snake_case JSON keys. Only asset_id, asset_uuid and event_data have to be supplied. The other
 * properties fall back to fixed values or to EventDefaults calls, which run each time an instance
 * is built without them.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) // generates JsonAdapter code for use with Moshi
data class DownloadLimitReachedEvent (
    @Json(name="asset_id") val assetId: String,
    @Json(name="asset_uuid") override val assetUuid: String?,
    @Json(name="event_data") val extraData: StringEventData,
    @Json(name="event_name") override val event: String = "download_limit_reached",
    @Json(name="event_custom") override val custom: Boolean = false,
    @Json(name="uuid") override val uuid: String = EventDefaults.defaultUuid(),
    @Json(name="timestamp") override val timestamp: Long = EventDefaults.defaultTimestamp(),
    @Json(name="user_id") override val userId: String = EventDefaults.defaultUserId(),
    @Json(name="application_state") override val appState: String = EventDefaults.defaultAppState(),
    @Json(name="device_type") override val deviceType: String = EventDefaults.defaultDeviceType(),
    @Json(name="operating_system") override val os: String = EventDefaults.defaultOs(),
    @Json(name="bearer") val bearer: String = EventDefaults.defaultBearer(),
) : BaseEvent() {

    /**
     * A fixed code of 14 for every instance. It is not a constructor parameter, and the adapter
     * never writes it, so it does not appear in the JSON.
     */
    override val networkType: Int
        get() = 14

}
