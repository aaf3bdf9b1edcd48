/*
 * Declares the settings store that LicenseValidator reads through getData and getValue. The
 * companion builds a single SettingsRepositoryImpl on the first create call. requireInstance works
 * only after that call.
 */
package app.storage

import android.content.Context
import app.clock.SingletonHolder
import app.event.repository.SettingsRepositoryImpl
import app.drm.data.ServerSettings

interface PreferenceStore {
    fun observeServerSettings(observer: (Int?) -> Unit)
    fun setLimit(limit: Int)
    fun setMode(mode: Int)
    fun setRegion(region: String?)
    fun setBitrate(bitrate: Int, timestamp: Long)
    fun setFlag(enabled: Boolean, key: String)
    fun setTimeout(count: Long)
    fun setEnabled(enabled: Boolean)
    fun setCount(count: Int)
    fun setToken(token: String)
    fun setUserId(value: String?)
    fun setData(data: ServerSettings)
    fun getData(): ServerSettings
    fun getUserId(): String?
    fun getValue(key: String): String?
    fun put(key: String, value: String?)
    fun addLoadedCallback(callback: () -> Unit)
    fun removeLoadedCallback(callback: () -> Unit)
    fun reset()
    fun saveCredentials(first: String, second: String?, third: String, fourth: String, fifth: String, value: Long)

    /**
     * Later create calls return the first instance and ignore their Context.
     */
    companion object factory :
        SingletonHolder<PreferenceStore, Context, SettingsRepositoryImpl>(::SettingsRepositoryImpl) {
        // Throws SingletonHolder.UninitializedException if create has not run yet.
        fun requireInstance(): PreferenceStore {
            return getInstance()
        }

        // Without @JvmStatic, Java callers reach this as PreferenceStore.factory.create.
        fun create(context: Context): PreferenceStore {
            return getOrCreate(context)
        }
    }
}
