/*
 * Describes the fastplay-enabled event as a data class that Moshi serializes with a generated
 * adapter, and maps each property to a snake_case JSON key. Only asset_id, asset_uuid and
 * event_data have no defaults. The event name and custom flag fall back to fixed values when
 * omitted, and the remaining fields fall back to EventDefaults.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FastplayEnabledEvent(
  @Json(name = "asset_id") val assetId: String,
  @Json(name = "asset_uuid") override val assetUuid: String?,
  @Json(name = "event_data") val extraData: FastplayEnabledEventData,
  @Json(name = "event_name") override val event: String = "fastplay_enabled",
  @Json(name = "event_custom") override val custom: Boolean = true,
  @Json(name = "uuid") override val uuid: String = EventDefaults.defaultUuid(),
  @Json(name = "timestamp") override val timestamp: Long = EventDefaults.defaultTimestamp(),
  @Json(name = "user_id") override val userId: String = EventDefaults.defaultUserId(),
  @Json(name = "application_state") override val appState: String = EventDefaults.defaultAppState(),
  @Json(name = "device_type") override val deviceType: String = EventDefaults.defaultDeviceType(),
  @Json(name = "operating_system") override val os: String = EventDefaults.defaultOs(),
  @Json(name = "bearer") val bearer: String = EventDefaults.defaultBearer()
) : BaseEvent() {
  /**
   * Returns 106 for every instance, whatever the constructor arguments were.
   */
  override val networkType: Int
    get() = 106
}
