/*
 * Serves the SDK settings registry from a lazily created PreferenceStore and resolves the storage
 * directories for downloads. The store is created on the first access to settings. Its loaded
 * callback sets the loaded flag under the observers lock and then notifies queued listeners on a
 * background coroutine; a listener added after loading is called at once. On the main looper,
 * reads return null until loading finishes and writes are posted through CommonUtil.postToLooper.
 * getPath and getUrl ask StorageManager for the cache and ad media paths, create the folders when
 * none is found, and query again. The cache path is remembered in baseDest.
 */
package com.briridor.virtuososdk.internal.impl

import android.content.Context
import android.os.Looper
import android.util.Log
import app.clock.Logger
import app.clock.StorageManager
import app.download.model.collections.ConcurrentHashSet
import app.storage.PreferenceStore
import com.briridor.virtuososdk.internal.interfaces.EngSettings
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry
import com.briridor.virtuososdk.utility.CommonUtil
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Wrapper class for handling SDK settings registry functionality.
 *
 */
internal class RegistryInstanceImpl(private val appContext: Context) : SettingsRegistry {

    companion object {
        private val EMPTY = ""
        /**
         * Lives in the companion object, so every instance shares it; it starts empty and holds
         * the cache path resolved by getPath.
         */
        private val baseDest: AtomicReference<String> = AtomicReference(EMPTY)
    }

    /**
     * The synchronized lazy ensures only one store and one loaded callback are created, even if
     * several threads touch settings first.
     */
    private val settings: PreferenceStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Logger.debug("Entering lazy settings instantiation")

            PreferenceStore.factory.create(appContext)
                .apply {
                    addLoadedCallback {
                        // The flag is set under the same lock that addRegistryListener uses. A
                        // listener is therefore either already queued and notified below, or it
                        // sees loaded and is called directly; it is never missed.
                        synchronized(observers) { loaded = true }
                        notifyObservers()
                    }
                }
    }

    /**
     * Volatile so that isLoaded and the main-looper check in getValue see the value written by the
     * load callback.
     */
    @Volatile
    private var loaded = false

    private val observers = ConcurrentHashSet<SettingsRegistry.RegistryListener>()

    override fun getValue(name: String): String? {

        // On the main looper, a read before loading returns null without touching the store. On
        // any other thread, the read goes to the store and creates it if needed.
        if (!loaded && Looper.myLooper() == Looper.getMainLooper()) return null
        var value = settings.getValue(name)

        // work around for engine init value not "set" in registry
        if(value == null && name == "downloader_init_state") {
            // Storing "1" lets later reads find the value. On the main looper this write is
            // posted, but the caller still gets "1" immediately.
            setValue("downloader_init_state","1")
            value = "1"
        }
        return value
    }

    override fun setValue(name: String, value: String?) {
        // Writes on the main looper are posted, and their exceptions are only logged. Writes on
        // other threads go directly to the store and let any exception propagate to the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CommonUtil.postToLooper(Runnable {
                try {
                    settings.put(name, value)
                } catch (e: Exception) {
                    Logger.error("Exception in update registry value ${e.message}")
                }
            })
        } else {
            settings.put(name, value)
        }
    }

    /**
     * Add a RegistryListener if you wish to be notified once the settings have successfully loaded
     */
    override fun addRegistryListener(observer: SettingsRegistry.RegistryListener) {
        // Yields true when loading has already finished. In that case the listener is called on
        // the caller's thread and is not stored.
        val callNow = synchronized(observers) {
            if (loaded) true else { observers.add(observer); false }
        }
        if (callNow) {
            observer.registryLoaded()
        }
    }

    override fun isLoaded(): Boolean {
        return this.loaded
    }

    override fun removeRegistryListener(observer: SettingsRegistry.RegistryListener) {
        observers.remove(observer)
    }

    private fun notifyObservers() {
        // Each listener runs on Dispatchers.Default. A listener that throws is logged and doesn't
        // stop the rest, and listeners stay in the set after being notified.
        CoroutineScope(Dispatchers.Default).launch {
            observers.forEach { observer ->
                try {
                    observer.registryLoaded()
                } catch (e: Exception) {
                    Logger.warn("Exception in registryLoaded", e)
                }
            }
        }
    }

    override fun getPath(context: Context, settings: EngSettings): String {
        var path: String? = StorageManager.getCachePath(
            context,
            settings.profile,
            settings.isAutoDownload
        )
        return when {
            // When the path is non-empty and equal to the cached baseDest, it is returned
            // unchanged.
            !path.isNullOrEmpty() && path == baseDest.get() -> path
            // When no path was found, the root and media folders are created and the path is
            // queried again.
            path.isNullOrEmpty() -> {
                if (!CommonUtil.StoragePaths.ensureRootExists(context, settings.profile,settings.isAutoDownload)) {
                    Logger.warn("Failed to create root.")
                    // If the root can't be created, the result is an empty string and baseDest is
                    // left untouched.
                    return EMPTY
                }
                val didCreate = CommonUtil.StoragePaths.createMediaRoot(context,settings.profile,settings.isAutoDownload)
                if (!didCreate) {
                    Logger.warn("Failed to create media. may already exist. ")
                }
                if (path.isNullOrEmpty()) {
                    path = StorageManager.getCachePath(context,settings.profile,settings.isAutoDownload).also {
                        if (it.isNullOrEmpty()) {
                            Logger.error("Failed to create media root. will not be able to download.")
                        } else {
                            // Only the first resolved path is stored. If baseDest already holds a
                            // value, the new path is just logged and the stored value is returned
                            // below.
                            if (!baseDest.compareAndSet(EMPTY, it)) {
                                val m_value = baseDest.get()
                                if (Logger.isLoggable(Log.DEBUG)) {
                                    Logger.debug("BaseDestination Path already set as %s which matches %s just retreived : %s",
                                            m_value,
                                            it,
                                            m_value == it)
                                }
                            } else {
                                if (Logger.isLoggable(Log.DEBUG)) {
                                    Logger.debug("BaseDest value set to : %s ", it)
                                    Logger.debug("Updating Registry BaseDest value to : %s ", it)
                                }
                            }
                        }
                    }
                }
                // This can be empty when the retry found nothing and no path had been stored
                // earlier.
                return baseDest.get()
            }
            else -> {
                Logger.debug("Setting BaseDest value to : $path ")
                // A non-empty path that differs from baseDest replaces it: for example, with
                // baseDest "" and path "/a", "/a" is stored and returned.
                baseDest.set(path)
                return baseDest.get()
            }
        }
    }

    override fun getUrl(context: Context, settings: EngSettings): String {
        // Unlike getPath, the media path isn't cached; it is looked up again on every call.
        var url: String? = StorageManager.getMediaPath(context, settings.profile,settings.isAutoDownload)
        if (url.isNullOrEmpty()) {
            val urlResult = CommonUtil.StoragePaths.createAdMediaRoot(context,settings.profile,settings.isAutoDownload)
            if (!urlResult) {
                Logger.warn("Failed to create ad media. may already exist. ")
            }
            if (url.isNullOrEmpty()) {
                url = StorageManager.getMediaPath(context,settings.profile,settings.isAutoDownload)
                if (url.isNullOrEmpty()) {
                    Logger.error("Failed to create ad media root. will not be able to download adverts.")
                }
            }
        }
        // Empty if the retry still yields null; an empty string is returned as is.
        return url ?: EMPTY
    }
}
