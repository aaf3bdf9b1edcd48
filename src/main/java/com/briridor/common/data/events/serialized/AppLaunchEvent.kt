/*
 * Describes the app launch event as a Moshi-serialized data class whose properties map to
 * snake_case JSON keys. The launch-specific app id, version and SDK build fields must be supplied.
 * The shared event fields default to EventDefaults values, computed each time an instance is
 * constructed. Device and launch counters sit in a nested AppLaunchEventData under "event_data".
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An event which represents the launching of the app.
 *
 * @property extraData additional data associated with the event.
 * @property appState the state of the application.
 * @property appLaunchAppId the application specific app id.
 */
@JsonClass(generateAdapter = true)
data class AppLaunchEvent(
    @Json(name = "app_launch_app_id") val appLaunchAppId: String,
    @Json(name = "app_launch_app_version") val appLaunchAppVersion: String,
    @Json(name = "sdk_build") val sdkBuild: String,
    @Json(name = "sdk_build_date") val sdkBuildDate: String,
    @Json(name = "sdk_build_info") val sdkBuildInfo: String,
    @Json(name = "sdk_build_version") val sdkBuildVersion: String,
    @Json(name = "event_data") val extraData: AppLaunchEventData,
    @Json(name = "event_name") override val event: String = "app_launch",
    @Json(name = "event_custom") override val custom: Boolean = false,
    @Json(name = "uuid") override val uuid: String = EventDefaults.defaultUuid(),
    @Json(name = "timestamp") override val timestamp: Long = EventDefaults.defaultTimestamp(),
    @Json(name = "user_id") override val userId: String = EventDefaults.defaultUserId(),
    @Json(name = "application_state") override val appState: String = EventDefaults.defaultAppState(),
    @Json(name = "device_type") override val deviceType: String = EventDefaults.defaultDeviceType(),
    @Json(name = "operating_system") override val os: String = EventDefaults.defaultOs(),
    @Json(name = "bearer") val bearer: String = EventDefaults.defaultBearer(),
) : BaseEvent() {

    /**
     * This is a getter with no backing field, unlike the annotated constructor properties, and
     * every instance returns 1.
     */
    override val networkType: Int get() = 1
}
