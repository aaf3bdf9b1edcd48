/*
 * Turns asset, download, playback, reset and launch notifications into serialized events, stores
 * each as an Event row in the common database and, when given a broadcast suffix, announces it
 * through NetworkConfig.BroadcastSender. Each public record or update method builds one event type
 * and hands it to the private sendEvent, which broadcasts, logs and inserts on a background
 * coroutine, so callers return before the row exists. Three methods first check two preference
 * values and emit only when both are positive. The query and delete methods read or prune the same
 * rows through the server settings DAO, yielding null or doing nothing when no database is
 * available.
 */
package app.event.repository

import android.content.Context
import android.os.Bundle
import app.events.Event
import app.events.EventRecord
import app.storage.EventStore
import app.storage.PreferenceStore
import app.clock.Logger
import app.clock.NetworkConfig
import com.briridor.common.comms.ServerComms
import com.briridor.common.data.events.serialized.AppLaunchEvent
import com.briridor.common.data.events.serialized.AppLaunchEventData
import com.briridor.common.data.events.serialized.AssetDeletedEvent
import com.briridor.common.data.events.serialized.AssetExpireEvent
import com.briridor.common.data.events.serialized.AssetRemovedFromQueueEvent
import com.briridor.common.data.events.serialized.DeviceInfo
import com.briridor.common.data.events.serialized.DownloadBlockedEvent
import com.briridor.common.data.events.serialized.DownloadBlockedEventData
import com.briridor.common.data.events.serialized.DownloadCompleteEvent
import com.briridor.common.data.events.serialized.DownloadCompleteEventData
import com.briridor.common.data.events.serialized.DownloadErrorEvent
import com.briridor.common.data.events.serialized.DownloadLimitReachedEvent
import com.briridor.common.data.events.serialized.DownloadRequestedEvent
import com.briridor.common.data.events.serialized.DownloadRequestedEventData
import com.briridor.common.data.events.serialized.DownloadStartEvent
import com.briridor.common.data.events.serialized.DownloadWarningEvent
import com.briridor.common.data.events.serialized.FastplayEnabledEvent
import com.briridor.common.data.events.serialized.FastplayEnabledEventData
import com.briridor.common.data.events.serialized.FastplayInitiatedEvent
import com.briridor.common.data.events.serialized.FastplayInitiatedEventData
import com.briridor.common.data.events.serialized.FastplayTriggeredEvent
import com.briridor.common.data.events.serialized.LongEventData
import com.briridor.common.data.events.serialized.MaxErrorResetEvent
import com.briridor.common.data.events.serialized.PlaybackInitiatedEvent
import com.briridor.common.data.events.serialized.QueueForDownloadEvent
import com.briridor.common.data.events.serialized.ResetEvent
import com.briridor.common.data.events.serialized.StringAndLongEventData
import com.briridor.common.data.events.serialized.StringEventData
import com.briridor.common.database.impl.CommonDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps only the application context, so holding this object does not keep an Activity alive.
 */
class EventRepositoryImpl(context: Context): EventStore {
    private val appContext = context.applicationContext
    /**
     * The database can be null, which is why every DAO access below goes through safe calls.
     */
    private val database = CommonDatabase.getOrCreate(appContext.applicationContext)

    /**
     * Each call starts its own CoroutineScope and nothing awaits it, so two events sent back to
     * back may be inserted in either order. assetId and contentLength go only into the broadcast
     * payload, not into the stored row.
     */
    private fun sendEvent(evt: DeviceInfo, broadcast: String, shouldUpload: Boolean,assetId: String? = null, contentLength: Long? = null) {
        val serializedEvent = evt.toJson(evt)
        // The row's timestamp, type and assetUuid come from the event's availableSpace,
        // networkType and deviceId values, not from the assetId parameter. The row is built even
        // when serialization returned null, but it is used only inside the let block.
        val eventRecord = Event(timestamp = evt.availableSpace, type = evt.networkType, assetUuid = evt.deviceId, jsonData = serializedEvent)
        // launch returns a non-null Job, so the error branch after the elvis runs only when toJson
        // returned null.
        serializedEvent?.let {
            CoroutineScope(Dispatchers.IO).launch {
                var broadcastPrefix = ""
                if(broadcast.isNotBlank()) {
                    // The action is the authority with the suffix appended, so ".EVENT_RESET" is
                    // concatenated directly onto the authority string. A blank suffix, as
                    // recordBlocked passes, skips the broadcast entirely and the event is only
                    // logged and stored.
                    broadcastPrefix = "${NetworkConfig.getAuthority(appContext)}$broadcast"
                    val eventBundle = Bundle()
                    // Receivers read the payload under "notification_event". It carries the event,
                    // the suffix, the asset id, the JSON, the current app state and the content
                    // length, which is null when the caller passed none.
                    eventBundle.putParcelable("notification_event",
                            EventRecord(evt, broadcast, assetId,serializedEvent, DeviceInfo.appState, contentLength)
                    )
                    NetworkConfig.BroadcastSender.sendBroadcast(broadcastPrefix, eventBundle)
                }
                // 3 is the debug log level
                if (Logger.isLoggable(3)) {
                    Logger.debug("Adding Event ${evt.networkName} ${if(broadcast.isNotBlank()) "($broadcast): " else ": "} $serializedEvent")
                }
                // The broadcast goes out before this insert, so a receiver that queries
                // immediately may not find the row yet.
                database?.getServerSettingsDao()?.insertEvent(eventRecord)

                // Every call in this class passes false, so events from here are only stored and
                // broadcast, never uploaded at once.
                if (shouldUpload)
                    ServerComms.sendPendingLogEvents(appContext)
            }
        }?: Logger.error("Unable to send event ${evt.networkName}, serialization failed.")
    }

    /**
     * Sends the expire event only when countEvents for state 10 and this uuid is exactly 0. A null
     * count, which happens when there is no database, is not equal to 0, so nothing is sent.
     */
    override fun recordInstall(assetId: String, assetUuid: String) {
        // Builds the preference store twice and reads fresh data each time. Both values must be
        // above 0, so a zero launch timestamp or authentication status suppresses the event.
        if(PreferenceStore.factory.create(appContext).getData().appLaunchLastTimestamp > 0L && PreferenceStore.factory.create(appContext).getData().authenticationStatus > 0L) {
            if (findStatus(10, assetUuid) == 0) {
                sendEvent(AssetExpireEvent(assetId, assetUuid), ".EVENT_ASSET_EXPIRE", false, assetId)
            }
        }
    }

    override fun updateStatus(assetId: String, assetUuid: String, downloadSize: Long) {
        if(PreferenceStore.factory.create(appContext).getData().appLaunchLastTimestamp > 0L && PreferenceStore.factory.create(appContext).getData().authenticationStatus > 0L) {
            // downloadSize is used twice: as the event's LongEventData and as the broadcast
            // content length.
            sendEvent(AssetRemovedFromQueueEvent(assetId, assetUuid, LongEventData(downloadSize)), ".EVENT_ASSET_REMOVED_FROM_QUEUE", false, assetId, downloadSize)
        }
    }

    override fun recordProgress(assetId: String, assetUuid: String, bytes: Long, totalSize: Long, estBitrate: Double) {
        // bytes becomes the broadcast content length, while totalSize and estBitrate appear only
        // in the serialized event data.
        sendEvent(DownloadCompleteEvent(assetId, assetUuid, DownloadCompleteEventData(bytes, totalSize, estBitrate)), ".EVENT_DOWNLOAD_COMPLETE", false, assetId, bytes)
    }

    override fun recordBlocked(assetId: String, assetUuid: String, eventData: DownloadBlockedEventData) {
        // The empty suffix means no broadcast, and EventRecord gets no asset id for this event.
        sendEvent(DownloadBlockedEvent(assetId, assetUuid, eventData), "", false)
    }

    override fun recordError(assetId: String, assetUuid: String, errorDetail: String, errorCode: Long) {
        sendEvent(DownloadWarningEvent(assetId, assetUuid, StringAndLongEventData(errorDetail,errorCode)), ".EVENT_DOWNLOAD_WARNING", false, assetId)
    }

    override fun recordCompletion(assetId: String, assetUuid: String, errorDetail: String, errorCode: Long, willRetry: Boolean) {
        // Differs from recordError only in the event type, the action suffix and the willRetry
        // flag carried in the event.
        sendEvent(DownloadErrorEvent(assetId, assetUuid, StringAndLongEventData(errorDetail,errorCode), willRetry), ".EVENT_DOWNLOAD_ERROR", false, assetId)
    }

    override fun recordSession(assetId: String, assetUuid: String, startTime: Long, endTime: Long) {
        sendEvent(FastplayEnabledEvent(assetId, assetUuid, FastplayEnabledEventData(startTime, endTime)), ".EVENT_FASTPLAY_ENABLED", false, assetId)
    }

    override fun recordWipe(cause: EventStore.WipeReason) {
        // Resets carry no asset id. The when has no else branch, so a new WipeReason value will
        // not compile here until it is mapped to a string.
        sendEvent( ResetEvent(StringEventData(
                when(cause) {
                    EventStore.WipeReason.INSTALL ->         "install"
                    EventStore.WipeReason.REMOTE_WIPE ->     "remote_wipe"
                }
        )), ".EVENT_RESET", false)
    }

    override fun recordFastplay(assetId: String, assetUuid: String, eventData: FastplayInitiatedEventData) {
        sendEvent(FastplayInitiatedEvent(assetId, assetUuid, eventData), ".EVENT_FASTPLAY_INITIATED", false, assetId)
    }

    override fun updateExpiry(assetId: String, assetUuid: String, contentExpiry: Long) {
        // contentExpiry is sent both as the event's long value and as the broadcast content
        // length.
        sendEvent(DownloadStartEvent(assetId, assetUuid,  LongEventData(contentExpiry)), ".EVENT_DOWNLOAD_START", false, assetId, contentExpiry)
    }

    override fun markDownloaded(assetId: String, assetUuid: String) {
      sendEvent(PlaybackInitiatedEvent(assetId, assetUuid), ".EVENT_PLAYBACK_INITIATED", false, assetId)
    }

    override fun removeAsset(assetId: String, assetUuid: String) {
        sendEvent(QueueForDownloadEvent(assetId, assetUuid), ".EVENT_QUEUE_FOR_DOWNLOAD", false, assetId)
    }

    override fun removeDownload(assetId: String, assetUuid: String) {
         sendEvent(FastplayTriggeredEvent(assetId, assetUuid), ".EVENT_ADD_FASTPLAY", false, assetId)
    }

    override fun markFailed(assetId: String, assetUuid: String) {
        sendEvent(MaxErrorResetEvent(assetId, assetUuid), ".EVENT_MAX_ERRORS_RESET", false, assetId)
    }
    override fun recordDownloadRequest(assetId: String, assetUuid: String, eventData: DownloadRequestedEventData) {
        sendEvent(DownloadRequestedEvent(assetId, assetUuid, eventData), ".EVENT_DOWNLOAD_REQUESTED", false, assetId)
    }

    override fun recordAppLaunch(appLaunchAppId: String, appLaunchAppVersion: String, sdkBuild: String, sdkBuildDate: String, sdkBuildInfo: String, sdkBuildVersion: String, eventData: AppLaunchEventData) {
        // App launch events are broadcast without an asset id or content length.
        sendEvent(AppLaunchEvent(appLaunchAppId,appLaunchAppVersion,sdkBuild,sdkBuildDate,sdkBuildInfo,sdkBuildVersion, eventData), ".EVENT_APP_LAUNCH", false)
    }

    override fun recordDelete(assetId: String, assetUuid: String, cause: EventStore.DeleteReason) {
        // Uses the same two preference checks as recordInstall, so deletions before launch and
        // authentication are dropped silently.
        if (PreferenceStore.factory.create(appContext).getData().appLaunchLastTimestamp > 0L && PreferenceStore.factory.create(appContext).getData().authenticationStatus > 0L) {
            sendEvent(AssetDeletedEvent(assetId, assetUuid, StringEventData(
                    when(cause) {
                        EventStore.DeleteReason.USER_CHANGE ->     "changeuser"
                        EventStore.DeleteReason.USER_DELETE ->     "user"
                        EventStore.DeleteReason.INTERNAL_DELETE -> "internal"
                        EventStore.DeleteReason.REMOTE_DELETE  ->  "remote"
                        EventStore.DeleteReason.DOWNLOAD_FAILED -> "failed_download"
                    }
            )), ".EVENT_ASSET_DELETED", false, assetId)
        }
    }
    override fun recordDeletion(assetId: String, assetUuid: String, cause: EventStore.ReferenceType) {

        // Unlike recordDelete, this method is not gated by preferences, and every ReferenceType is
        // mapped to its lower-case name.
        sendEvent(DownloadLimitReachedEvent(assetId, assetUuid, StringEventData(
                when(cause) {
                    EventStore.ReferenceType.ACCOUNT -> "account"
                    EventStore.ReferenceType.DEVICE -> "device"
                    EventStore.ReferenceType.ASSET -> "asset"
                    EventStore.ReferenceType.COPIES -> "copies"
                    EventStore.ReferenceType.EXTERNAL -> "external"
                }
        )), ".EVENT_DOWNLOAD_LIMIT_REACHED", false, assetId)
    }

    /**
     * Passes limit and offset straight to the DAO and returns null when no database exists, so
     * callers must handle both null and an empty list.
     */
    override fun queryRange(limit: Int, offset: Int): List<Event>? {
        return database
                ?.getServerSettingsDao()
                ?.getEventsInRange(limit, offset)
    }

    override fun queryByState(operation: Int): List<Event>? {
        return database
                ?.getServerSettingsDao()
                ?.getEventsOfType(operation)
    }

    override fun queryDownloads(operation: Int, assetUuid: String, limit: Long): List<Event>? {
        return database
                ?.getServerSettingsDao()
                ?.findEvents(operation, assetUuid, limit)
    }

    /**
     * recordInstall compares this count with 0, so a null result there means no event is sent.
     */
    override fun findStatus(eventState: Int, assetUuid: String): Int? {
        return database
                ?.getServerSettingsDao()
                ?.countEvents(eventState,assetUuid)
    }

    /**
     * Deletes nothing and reports nothing when the database is absent.
     */
    override fun clearBefore(timestamp: Long) {
        database
                ?.getServerSettingsDao()
                ?.deleteEventsBefore(timestamp)
    }

    override fun deleteDownload( operation: Int) {
        database
                ?.getServerSettingsDao()
                ?.deleteEventsOfType(operation)
    }

    /**
     * Removes every stored event, including any not yet uploaded.
     */
    override fun clearAll() {
        database
                ?.getServerSettingsDao()
                ?.deleteAllEvents()
    }
}
