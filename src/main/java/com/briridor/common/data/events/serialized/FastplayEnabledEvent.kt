package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Defaults are evaluated when the object is built, so uuid, timestamp and device fields come from
 * DeviceInfo unless the JSON or the caller supplies them.
 */
@JsonClass(generateAdapter = true)
data class FastplayEnabledEvent(
  @Json(name = "asset_id") val assetId: String,
  @Json(name = "asset_uuid") override val assetUuid: String?,
  @Json(name = "event_data") val extraData: FastplayEnabledEventData,
  @Json(name = "event_name") override val event: String = "fastplay_enabled",
  @Json(name = "event_custom") override val custom: Boolean = true,
  @Json(name = "uuid") override val uuid: String = DeviceInfo.uuid(),
  @Json(name = "timestamp") override val timestamp: Long = DeviceInfo.timestamp(),
  @Json(name = "user_id") override val userId: String = DeviceInfo.userId(),
  @Json(name = "application_state") override val appState: String = DeviceInfo.appState(),
  @Json(name = "device_type") override val deviceType: String = DeviceInfo.deviceType(),
  @Json(name = "operating_system") override val os: String = DeviceInfo.os(),
  @Json(name = "bearer") val bearer: String = DeviceInfo.bearer()
) : DeviceInfo() {
  /**
   * Fixed for this event type; it does not depend on any field.
   */
  override fun getNetworkType(): Int {
    return 106
  }
}
