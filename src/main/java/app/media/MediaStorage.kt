package app.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import app.clock.Logger
import app.storage.CacheManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * State of the storage that holds the SDK's media: whether it is mounted and writable. With a path set
 * ([setPath], the absolute root the settings name) the volume of that path is checked; without one, the primary
 * external storage, where the app's external files directory lives. The state is read by [refresh], and
 * listeners are told when it changes. One instance for the process.
 */
object MediaStorage {
    @JvmField val instance: MediaStorage = this

    /** Below this many usable bytes the storage counts as full, as the download engine judges it. */
    const val LOW_SPACE_BYTES = 8192L

    /** Told when the storage state changes. */
    interface Listener {
        /** @param state the new state, one of the Environment.MEDIA_* values */
        fun onExternalStorageStateChange(state: String)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private var path: String? = null
    private var state: String? = null
    private var mounted = false
    private var writable = false
    private var receiver: BroadcastReceiver? = null

    /** Sets the storage root to check; null or empty checks the primary external storage. */
    @Synchronized
    fun setPath(path: String?) {
        this.path = if (path.isNullOrEmpty()) null else path
    }

    /**
     * Reads the storage state again. A path that lies on no known volume (Environment answers MEDIA_UNKNOWN) is
     * judged by the file system: mounted when it or a parent exists, writable when that directory can be written.
     */
    fun refresh() {
        val changed: String?
        synchronized(this) {
            val dir = path?.let { File(it) }
            val newState = try {
                if (dir != null) Environment.getExternalStorageState(dir) else Environment.getExternalStorageState()
            } catch (e: Exception) {
                Logger.warn("Cannot read the storage state: ${e.message}")
                Environment.MEDIA_UNKNOWN
            }
            if (newState == Environment.MEDIA_UNKNOWN && dir != null) {
                var existing: File? = dir
                while (existing != null && !existing.exists()) {
                    existing = existing.parentFile
                }
                mounted = existing != null
                writable = existing != null && existing.canWrite()
            } else {
                mounted = newState == Environment.MEDIA_MOUNTED || newState == Environment.MEDIA_MOUNTED_READ_ONLY
                writable = newState == Environment.MEDIA_MOUNTED
            }
            changed = if (state != null && state != newState) newState else null
            state = newState
        }
        if (changed != null) {
            Logger.debug("Storage state changed to $changed")
            for (listener in listeners) {
                listener.onExternalStorageStateChange(changed)
            }
        }
    }

    @Synchronized
    fun isMounted(): Boolean = mounted

    @Synchronized
    fun isWritable(): Boolean = writable

    /** Whether the storage is there to hold media: mounted (see [isMounted]). */
    fun isAvailable(): Boolean = isMounted()

    /** Whether the storage is mounted but has less than [LOW_SPACE_BYTES] left for the app to write. */
    fun isLow(): Boolean = isMounted() && getAvailableBytes() < LOW_SPACE_BYTES

    /** The bytes the app can still write on the storage (the usable space of its root); 0 when there is no root. */
    fun getAvailableBytes(): Long = root()?.usableSpace ?: 0L

    /** The free bytes on the storage, those the system keeps back included; 0 when there is no root. */
    fun getFreeBytes(): Long = root()?.freeSpace ?: 0L

    /** The set path or, without one, the primary external storage: the nearest of it and its parents that exists. */
    private fun root(): File? {
        var dir: File? = synchronized(this) { path }?.let { File(it) } ?: Environment.getExternalStorageDirectory()
        while (dir != null && !dir.exists()) {
            dir = dir.parentFile
        }
        return dir
    }

    /**
     * Reads the state and, once per process, registers for the system's media broadcasts (mounted, unmounted,
     * removed, ejected...) so that each of them refreshes it.
     */
    fun initialize() {
        refresh()
        synchronized(this) {
            if (receiver != null) return
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_MEDIA_MOUNTED)
                addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                addAction(Intent.ACTION_MEDIA_REMOVED)
                addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
                addAction(Intent.ACTION_MEDIA_EJECT)
                addAction(Intent.ACTION_MEDIA_SHARED)
                addDataScheme("file")
            }
            val r = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    refresh()
                }
            }
            try {
                CacheManager.requireInstance().appContext.registerReceiver(r, filter)
                receiver = r
            } catch (e: Exception) {
                Logger.warn("Cannot listen for storage changes: ${e.message}")
            }
        }
    }

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }
}
