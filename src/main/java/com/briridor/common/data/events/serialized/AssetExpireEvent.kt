/*
 * Declares an asset expiry event whose JSON form is handled by a Moshi-generated adapter. Most
 * fields take defaults from EventDefaults, and the event name is asset_expire unless one is
 * supplied. Private fields are exposed through the DeviceInfo overrides, so code that holds a
 * DeviceInfo reads event data under device-style names.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter makes Moshi codegen produce an adapter for this class, and the defaults declared
 * here fill in whatever keys the JSON omits.
 */
@JsonClass(generateAdapter = true)
data class AssetExpireEvent(
    @Json(name = "asset_id") val assetId: String,
    @Json(name = "asset_uuid") private val assetUuid: String?,
    @Json(name = "event_name") private val event : String = "asset_expire",
    @Json(name = "event_custom") private val custom : Boolean = false,
    @Json(name = "uuid") private val uuid : String = EventDefaults.defaultUuid(),
    @Json(name = "timestamp") private val timestamp : Long = EventDefaults.defaultTimestamp(),
    @Json(name = "user_id") val userId : String = EventDefaults.defaultUserId(),
    @Json(name = "application_state") private val appState : String = EventDefaults.defaultAppState(),
    @Json(name = "device_type") val deviceType: String = EventDefaults.defaultDeviceType(),
    @Json(name = "operating_system") val os: String = EventDefaults.defaultOs(),
    @Json(name = "bearer") val bearer: String = EventDefaults.defaultBearer()
) : DeviceInfo() {

    /**
     * These overrides expose the private JSON fields under DeviceInfo's property names. For
     * example, networkName returns event_name and availableSpace returns timestamp.
     */
    override val appVersion: String
        get() = appState
    /**
     * Nullable because it mirrors the nullable assetUuid.
     */
    override val deviceId: String?
        get() = assetUuid
    override val isNetworkAvailable: Boolean
        get() = custom
    override val networkName: String
        get() = event
    override val availableSpace: Long
        get() = timestamp
    override val deviceModel: String
        get() = uuid

    /**
     * The same value for every instance; unlike the other overrides, it reads no constructor
     * field.
     */
    override val networkType: Int
        get() = 10
}
