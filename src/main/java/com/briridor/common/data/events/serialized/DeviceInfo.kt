/*
 * Supplies device and app context for API events. The companion works out model, OS, network type,
 * free storage, user ID and foreground state from the app context held by CacheManager, and
 * exposes them through default* functions that event builders call for fields left unset. Nothing
 * is cached, so each value reflects the moment it is read. Subclasses supply their own network,
 * storage, version and model values through the abstract members, and toJson serializes any event
 * object with the companion's shared Moshi instance.
 */
package com.briridor.common.data.events.serialized

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.squareup.moshi.Moshi
import app.clock.Logger
import app.clock.NetworkConfig
import app.storage.CacheManager
import app.storage.PreferenceStore
import app.download.model.PushSessionState
import java.util.UUID

/**
 * Abstract base class devoted to providing generic device data for an API event.
 */
abstract class DeviceInfo {
    companion object EventDefaults {
        val appState: String
            get() = appStateName

        val currentNetworkType: String
            get() = networkTypeName

        val modelName: String
            get() = "Android(${Build.MODEL})"

        val osVersion: String
            get() = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"

        /**
         * Free bytes usable by this app on the volume holding its internal files directory, read
         * anew on each access.
         */
        val availableStorage: Long
            get() = CacheManager.requireInstance().appContext.filesDir.usableSpace

        /**
         * Reads the stored preferences on every access and falls back to the placeholder when
         * deviceUserId is null.
         */
        val userId: String
            get() = PreferenceStore.create(CacheManager.requireInstance().appContext)
                .getData().deviceUserId ?: "empty_event_user"

        /**
         * Built without custom adapters, so each class is serialized through Moshi's built-in or
         * generated adapters.
         */
        private val moshi = Moshi.Builder()
            .build()

        // 1 when this app has a foreground process, 0 when it has none, -1 when no process info is available
        private val foregroundState: Int
            get() {
                val am = CacheManager.requireInstance().appContext
                    .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val appProcess = am.runningAppProcesses
                // A null or empty process list means no process information, which gives -1 and so
                // "Unknown".
                val opportunityState = if (appProcess != null && appProcess.size > 0) {
                    var opportunityState = 1
                    for (state in appProcess) {
                        if (state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            for (process in state.pkgList) {
                                if (process == CacheManager.requireInstance().appContext.packageName) {
                                    opportunityState = 0
                                }
                            }
                        }
                    }
                    // The flag starts at 1 and drops to 0 when this package is found in a
                    // foreground process; the xor then flips it, so a match gives 1 ("Active") and
                    // no match gives 0 ("Background").
                    opportunityState xor 1
                } else {
                    -1
                }
                return opportunityState
            }

        private val appStateName: String
            get() = when (foregroundState) {
                0 -> { "Background" }
                1 -> { "Active" }
                else -> { "Unknown" }
            }

        // 0 = no network, 1 = cellular, 2 = wifi
        private val networkTypeCode: Int
            get() {
                // Any available network that is not mobile is reported as 2, so "wifi" covers
                // every non-cellular connection.
                return if (NetworkConfig.NetworkStatus.isNetworkAvailable(CacheManager.requireInstance().appContext)) {
                    if (NetworkConfig.NetworkStatus.isMobileNetwork(CacheManager.requireInstance().appContext))
                        1
                    else 2
                } else 0
            }

        protected val networkTypeName: String
            get() = when (networkTypeCode) {
                0 -> { "none" }
                1 -> { "cellular" }
                2 -> { "wifi" }
                else -> { "unknown" }
            }

        /**
         * Generates a random UUID.
         * @return The generated uuid
         */
        fun generateUuid(): String {
            return UUID.randomUUID().toString()
        }

        /**
         * Defaults of the common event fields, taken when an event is built without them.
         */
        fun defaultUuid(): String = generateUuid()

        fun defaultTimestamp(): Long = System.currentTimeMillis()

        fun defaultUserId(): String = userId

        fun defaultAppState(): String = appState

        fun defaultDeviceType(): String = modelName

        fun defaultOs(): String = osVersion

        fun defaultBearer(): String = currentNetworkType
    }

    abstract val isNetworkAvailable: Boolean

    abstract val networkName: String

    abstract val networkType: Int

    abstract val availableSpace: Long

    abstract val appVersion: String

    abstract val deviceModel: String

    open val deviceId: String? = null

    /**
     * Helper for converting an object to JSON. The output is indented when debug logging is enabled.
     * @param value The object to convert.
     * @return JSON representation of the object.
     */
    fun <T> toJson(value: T): String {
        // The adapter comes from the runtime class of value, not from T, so a subclass is written
        // with its own fields; a null value throws a NullPointerException here.
        val jsonAdapter = moshi.adapter<T>(value!!::class.java)
        // Only the layout depends on Logger.shouldLog(3); the JSON content is the same either way.
        return if (Logger.shouldLog(3)) {
            jsonAdapter.indent("  ")
                .toJson(value)
        } else jsonAdapter.toJson(value)
    }
}
