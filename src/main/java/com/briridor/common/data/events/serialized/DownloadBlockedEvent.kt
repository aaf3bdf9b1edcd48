/*
 * Defines the download-blocked event as a data class that Moshi serializes through a generated
 * adapter. Asset id, asset UUID and event data must be supplied by the caller. The remaining
 * fields fall back to their declared defaults when omitted in code or absent from JSON.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Asset download event for a download that was blocked.
 */

@JsonClass(generateAdapter = true)
data class DownloadBlockedEvent(
        @Json(name = "asset_id") val assetId: String,
        @Json(name = "asset_uuid") override val assetUuid: String?,
        @Json(name = "event_data") val extraData: DownloadBlockedEventData,
        @Json(name = "event_name") override val event: String = "download_blocked",
        @Json(name = "event_custom") override val custom: Boolean = true,
        @Json(name = "uuid") override val uuid: String = defaultUuid(),
        @Json(name = "timestamp") override val timestamp: Long = defaultTimestamp(),
        @Json(name = "user_id") override val userId: String = defaultUserId(),
        @Json(name = "application_state") override val appState: String = defaultAppState(),
        @Json(name = "device_type") override val deviceType: String = defaultDeviceType(),
        @Json(name = "operating_system") override val os: String = defaultOs(),
        @Json(name = "bearer") val bearer: String = defaultBearer()
        ): BaseEvent() {

    /**
     * This getter has no backing field and is not a constructor parameter, so every instance
     * reports 199 whatever the input JSON held.
     */
    override val networkType: Int
        get() = 199

}
