package com.briridor.common.data.events.serialized

/**
 * Base of the events that carry the common event fields under their JSON names. The [DeviceInfo]
 * members that the event store reads answer from those fields: networkName is the event name,
 * availableSpace the timestamp, deviceModel the uuid, and so on.
 */
abstract class BaseEvent : DeviceInfo() {
    abstract val event: String
    abstract val custom: Boolean
    abstract val uuid: String
    abstract val timestamp: Long
    abstract val userId: String
    abstract val appState: String
    abstract val deviceType: String
    abstract val os: String

    /**
     * Null for the events that are not about an asset.
     */
    open val assetUuid: String?
        get() = null

    override val networkName: String
        get() = event
    override val isNetworkAvailable: Boolean
        get() = custom
    override val deviceModel: String
        get() = uuid
    override val availableSpace: Long
        get() = timestamp
    override val appVersion: String
        get() = appState
    override val deviceId: String?
        get() = assetUuid
}
