/*
 * Declares the store for download, asset and app events: status updates, progress and completion
 * records, deletions, wipes and queries. The companion creates the single EventRepositoryImpl from
 * the first Context passed to create and returns that same instance on every later call.
 */
package app.storage

import android.content.Context
import app.clock.SingletonHolder
import app.event.repository.EventRepositoryImpl
import app.events.Event
import com.briridor.common.data.events.serialized.AppLaunchEventData
import com.briridor.common.data.events.serialized.DownloadBlockedEventData
import com.briridor.common.data.events.serialized.DownloadRequestedEventData
import com.briridor.common.data.events.serialized.FastplayInitiatedEventData

interface EventStore {
    fun findStatus(status: Int, label: String): Int?
    fun updateStatus(mediaId: String, label: String, extra: Long)
    fun updateExpiry(mediaId: String, label: String, expiry: Long)
    fun markDownloaded(mediaId: String, label: String)
    fun markFailed(mediaId: String, label: String)
    fun removeAsset(mediaId: String, label: String)
    fun removeDownload(mediaId: String, label: String)
    fun deleteDownload(status: Int)
    fun clearAll()
    /**
     * Has a default body that forwards to clearAll, so implementations need only supply clearAll.
     */
    fun clear() = clearAll()
    fun clearBefore(threshold: Long)
    fun recordProgress(mediaId: String, label: String, chunks: Long, totalChunks: Long, progress: Double)
    fun recordCompletion(mediaId: String, label: String, medium: String, timestamp: Long, success: Boolean)
    fun recordInstall(mediaId: String, label: String)
    fun recordSession(mediaId: String, label: String, startTime: Long, completionTime: Long)
    fun recordError(mediaId: String, label: String, error: String, code: Long)
    fun recordDeletion(mediaId: String, label: String, referenceType: ReferenceType)
    fun recordWipe(reason: WipeReason)

    fun recordBlocked(mediaId: String, label: String, event: DownloadBlockedEventData)
    fun recordFastplay(mediaId: String, label: String, event: FastplayInitiatedEventData)
    fun recordDelete(mediaId: String, label: String, deleteReason: DeleteReason)
    fun recordAppLaunch(
        mediaId: String,
        label: String,
        platform: String,
        packageName: String,
        osVersion: String,
        device: String,
        event: AppLaunchEventData,
    )

    fun recordDownloadRequest(mediaId: String, label: String, event: DownloadRequestedEventData)
    /**
     * Returns a nullable list; getEvents shows how a null result becomes an empty list.
     */
    fun queryRange(limit: Int, offset: Int): List<Event>?
    fun queryByState(state: Int): List<Event>?
    /** The stored events of one type; none when there is no database. */
    fun getEvents(type: Int): List<Event> = queryByState(type) ?: emptyList()
    fun queryDownloads(mediumType: Int, label: String, maxCount: Long): List<Event>?

    enum class WipeReason { INSTALL, REMOTE_WIPE }
    enum class ReferenceType { ASSET, ACCOUNT, EXTERNAL, COPIES, DEVICE }
    enum class DeleteReason { USER_CHANGE, USER_DELETE, REMOTE_DELETE, INTERNAL_DELETE, DOWNLOAD_FAILED }

    /**
     * Backed by SingletonHolder, so the Context from the first create call builds the instance and
     * later Context arguments are ignored.
     */
    companion object factory :
        SingletonHolder<EventStore, Context, EventRepositoryImpl>(::EventRepositoryImpl) {
        @JvmStatic
        fun create(context: Context): EventStore {
            return getOrCreate(context)
        }
    }
}
