package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QueueForDownloadEvent(
    @Json(name = "asset_id")
    val assetId: String,
    @Json(name = "asset_uuid")
    override val assetUuid: String?,
    @Json(name = "event_name")
    override val event: String = "queue_for_download",
    @Json(name = "event_custom")
    override val custom: Boolean = false,
    @Json(name = "uuid")
    override val uuid: String = BaseCommonAppEvent.defaultUuid(),
    @Json(name = "timestamp")
    override val timestamp: Long = BaseCommonAppEvent.defaultTimestamp(),
    @Json(name = "user_id")
    override val userId: String = BaseCommonAppEvent.defaultUserId(),
    @Json(name = "application_state")
    override val appState: String = BaseCommonAppEvent.defaultAppState(),
    @Json(name = "device_type")
    override val deviceType: String = BaseCommonAppEvent.defaultDeviceType(),
    @Json(name = "operating_system")
    override val os: String = BaseCommonAppEvent.defaultOperatingSystem(),
    @Json(name = "bearer")
    val bearer: String = BaseCommonAppEvent.defaultBearer()
) : BaseCommonAppEvent() {

    // Numeric code identifying this kind of event
    override fun eventType(): Int = 2
}
