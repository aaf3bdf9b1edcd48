package com.briridor.common.data.events.serialized

import e.h.a.g_2
import e.h.a.i_2

/**
 * Only assetId, assetUuid and extraData lack defaults. Every other property takes its default
 * whenever a caller or the adapter omits it, so each such construction evaluates that default
 * again.
 */
@i_2(generateAdapter = true)
internal data class DownloadCompleteEvent(
        @g_2(name = "asset_id") val assetId: String,
        @g_2(name = "asset_uuid") override val assetUuid: String?,
        @g_2(name = "event_data") val extraData: DownloadCompleteEventData,
        @g_2(name = "event_name") override val event: String = "download_complete",
        @g_2(name = "event_custom") override val custom: Boolean = false,
        @g_2(name = "uuid") override val uuid: String = DeviceInfo.EventDefaults.defaultUuid(),
        @g_2(name = "timestamp") override val timestamp: Long = DeviceInfo.EventDefaults.defaultTimestamp(),
        @g_2(name = "user_id") override val userId: String = DeviceInfo.EventDefaults.defaultUserId(),
        @g_2(name = "application_state") override val appState: String = DeviceInfo.EventDefaults.defaultAppState(),
        @g_2(name = "device_type") override val deviceType: String = DeviceInfo.EventDefaults.defaultDeviceType(),
        @g_2(name = "operating_system") override val os: String = DeviceInfo.EventDefaults.defaultOs(),
        @g_2(name = "bearer") val bearer: String = DeviceInfo.EventDefaults.defaultBearer()
) : BaseEvent() {
    /**
     * This is fixed for every instance and is not among the serialized fields, so JSON never sets
     * it.
     */
    override val networkType: Int
        get() = 5
}
