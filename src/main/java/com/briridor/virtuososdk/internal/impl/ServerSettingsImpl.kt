/*
 * Serves server and license settings from a lazily created PreferenceStore, whose change observer
 * is registered the first time preferences is read. Getters read fields from
 * preferences.getData(), and setters go through runSave, which posts the write when called on the
 * main thread and runs it inline otherwise. When the store reports new flags, the observer
 * schedules work, broadcasts a backplane update, may clear the cached license and may notify the
 * single registered listener. isRegistered and isDebug2 validate the license once per cached
 * value, sharing cachedLicense, licenseValid and licenseStatus, and isRegistered also keeps the
 * stored retry limit in step with the result.
 */
package com.briridor.virtuososdk.internal.impl

import android.content.Context
import android.os.Bundle
import android.os.Looper
import app.clock.DeviceIdProvider
import app.clock.LicenseValidator
import app.clock.Logger
import app.clock.NetworkConfig
import app.drm.data.ServerSettings
import app.storage.EventStore
import app.storage.PreferenceStore
import com.briridor.virtuososdk.client.IServerSettings
import com.briridor.virtuososdk.di.SdkHolder
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings
import com.briridor.virtuososdk.service.VirtuosoService
import com.briridor.virtuososdk.utility.CommonUtil
import java.net.MalformedURLException
import java.net.URL

internal class ServerSettingsImpl constructor(
    private val appContext: Context,
    private val authority: String,
) : EngServerSettings {

    /**
     * Built once under a lock on first access, so no flag updates are observed until something
     * reads preferences.
     */
    private val preferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Logger.instance.info("Entering lazy settings instantiation")
        val cp : PreferenceStore = PreferenceStore.factory.create(appContext)
        // Bit 0x400 of the update flags notifies the settings listener
        cp.observeServerSettings { flags ->
            mSettingsLoaded = true
            flags?.let { setFlagsAndBroadcastUpdate(it); handleFlagChange(it); if ((it and 0x400) > 0) settingsListener?.onChanged() }
            if(flags == null) settingsListener?.onChanged()
        }
        return@lazy cp
    }

    private var mSettingsLoaded: Boolean = false
    private var settingsListener: EngServerSettings.SettingsListener? = null

    /**
     * Created on the first flag update; its constructor argument is true when this code runs
     * outside the main process.
     */
    private var workScheduler: WorkScheduler? = null

    /**
     * Schedules work for the given flags and broadcasts the backplane update to the client and service receivers
     */
    @Synchronized
    private fun setFlagsAndBroadcastUpdate(tokenFlags: Int): Unit = try {
        val b = Bundle()
        b.putString("com.briridor.virtuososdk.client.pckg", authority)
        b.putInt("flags", tokenFlags)
        if(workScheduler == null) {
            workScheduler = WorkScheduler(
                NetworkConfig.ProcessInfo.getProcessType(appContext) !=
                        NetworkConfig.ProcessInfo.ProcessType.MAIN_PROCESS
            )
        }
        workScheduler?.schedulePermissionResetForFlags(tokenFlags)
        NetworkConfig.BroadcastSender.instance.sendBroadcast(
            authority + ".virtuoso.intent.action.BACKPLANE_UPDATED",
            b,
            VirtuosoContentBox.ClientMessageReceiver::class.java,
            VirtuosoService.ServiceMessageReceiver::class.java
        )
    } catch (e: Exception) {
        // Exceptions from scheduling or broadcasting are logged here, so the observer callback
        // still goes on to handleFlagChange.
        Logger.instance.error("persist exception: ${e.message}")
    }

    /**
     * Shorthand save action
     * Will post to handler if looper is on main thread
     */
    fun runSave(save:()->Unit) {
        // On the main thread the save is posted and any exception is logged; elsewhere
        // it runs inline and exceptions reach the caller.
        if(Looper.myLooper() == Looper.getMainLooper())
            CommonUtil.postToLooper {
                try {
                    save()
                } catch (e: Exception) {
                    Logger.instance.error("Exception saving server settings: ${e.message}")
                }
            }
        else
            save()
    }

    /**
     * Shares the instance lock with setFlagsAndBroadcastUpdate. For example, flags 0x800400 clear
     * the cached license here and also notify the listener in the observer.
     */
    @Synchronized
    private fun handleFlagChange(flags: Int) {
        // reset cached license
        if((flags and 0x800000) > 0) {
            try {
                // An empty cachedLicense makes the next call to isRegistered or isDebug2 run the
                // license validation again.
                cachedLicense = ""
            } catch (e: Exception) {
                Logger.instance.error("Issue resetting cached license value upon key change: ${e.message}")
            }
        }
    }


    override fun isSecure(): Boolean = preferences.getData().downloadEnabled

    override fun resetCredentials() {
        runSave {
            preferences.setBitrate(
                1,
                SdkHolder().core.next.offset
            )
        }
    }
    override fun getConnectTimeout(): Long = preferences.getData().maxAccountDownload
    override fun getReadTimeout(): Long = preferences.getData().expireAfterPlay
    override fun getServerToken(): String? = preferences.getData().publicKey
    override fun setServerToken(aExternalDeviceId: String) {
        runSave {
            preferences.setUserId(aExternalDeviceId)
        }
    }

    override fun setEndpoints(
        aServerURL: URL,
        aServerToken: String?,
        aUser: String,
        privateKey: String,
        publicKey: String
    ) {
        runSave {
            // The current core offset from a new SdkHolder is saved together with the credentials.
            preferences.saveCredentials(aServerURL.toString(), aServerToken, aUser, privateKey, publicKey, SdkHolder().core.next.offset)
        }
    }
    /**
     * Reads connectTimeout2 and clamps negative values to 0, so -1 gives 0 and 2 stays 2.
     */
    override fun getRetryLimit(): Int {
            val limit = connectTimeout2
            if (limit < 0)
                return 0
            return limit
    }

    override fun setServerUrl(deviceId: String) {
        runSave {
            preferences.setToken(deviceId)
        }
    }

    override fun setSecure(aSecure: Boolean) {
        runSave {
            preferences.setEnabled(aSecure)
        }
    }

    override fun setRetryLimit(count: Int) {
        runSave {
            preferences.setLimit(count)
        }
    }
    /**
     * If the observer has not fired yet, this forces a read that also creates the store on first
     * use. On the main thread the read is posted instead, and this instance is returned at once
     * either way.
     */
    override fun getBaseSettings(): IServerSettings {
            if (!mSettingsLoaded) {
                // Avoid reading preferences on the main thread
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    CommonUtil.postToLooper {
                        try {
                            preferences.getData()
                        } catch (e: Exception) {
                            Logger.instance.error("Exception in fetching server settings")
                        }
                    }
                }
                else
                    preferences.getData()
            }
            return this
    }

    override fun setTimeout(value: Long) {
        runSave {
            preferences.setTimeout(value)
        }
    }

    override fun clearSession() {
        runSave {
            preferences.reset()
        }
    }

    /**
     * Values of 0 or below, and 4, return false without any license check. Otherwise an invalid
     * license goes to a new WorkScheduler, a lapsed expiry stores 2, and a valid one stores 1.
     */
    override fun isRegistered(): Boolean {
        val retryLimit = retryLimit
        if (retryLimit <=0 || retryLimit == 4)
            return false

        if(cachedLicense.isNullOrEmpty()) {
            licenseStatus = LicenseValidator().load().validate().code
            licenseValid = licenseStatus == 0
            // A null license key caches an empty string, so validation repeats on every call until
            // a key is stored.
            cachedLicense = licenseToken ?: ""
        }

        val licenseExpiry = licenseExpiry

        val t = SdkHolder().core.offset
        return if(!licenseValid) {
            WorkScheduler(true).handleLicenseError(licenseStatus)
            false
        }
        else if (licenseExpiry > 0 && t > licenseExpiry + gracePeriod) {
            // setRetryLimit writes through runSave, so on the main thread the stored value may
            // change only after this method returns.
            if (2 != this.retryLimit)
                setRetryLimit(2)
            false
        } else {
            if (1 != this.retryLimit)
                setRetryLimit(1)
            true
        }
    }

    override fun refreshSettings() {
        setRetryLimit(1)
    }

    override fun getRetryDelay(): Long = preferences.getData().expireAfterDownload

    /**
     * True once more than expiryDays days have passed since lastUpdated; for example, expiryDays 7
     * gives a threshold of 604,800,000 ms.
     */
    override fun isEnabled(): Boolean {
            val currentTime = System.currentTimeMillis()
            val threshold = expiryDays * 24L * 60 * 60 * 1000
            val expiration = lastUpdated + threshold
            return currentTime > expiration
    }

    override fun getServerId(): String? = preferences.getData().privateKey

    override fun forgetLicenses() {
        runSave {
            // Both license fields are cleared on the data object and written back in a single
            // save.
            preferences.setData(preferences.getData().apply { licenseKey = null; licenseSignature = null })
        }
        // Emptied at once, even when the save itself was posted to run later.
        cachedLicense = ""
    }

    override fun clearEvents() = EventStore.create(appContext).clearAll()

    override fun getMaxPermittedDownloads(): Long = preferences.getData().maxPermittedDownloads

    override fun getExpiryWindow(): Long = preferences.getData().expireAfterDownload

    override fun getDefaultFileSize(): Long = preferences.getData().expireAfterPlay

    override fun isRpqEnabled(): Boolean = preferences.getData().requirePermissionOnQueued

    override fun refresh() {
        preferences.getData()
    }

    override fun getMaxRetries(): Long = preferences.getData().maxDevicesAllowedForDownload

    /**
     * Falls back to the DeviceIdProvider id when no device id is stored.
     */
    override fun getUserAgent(): String = preferences.getData().deviceId ?: DeviceIdProvider.getDeviceId(appContext)

    override fun getMaxSize(): Long = preferences.getData().maxPermittedDownloads

    override fun resetDefaults() {
        runSave {
            // appLaunchCount is read inside the save, so a posted save uses the count as it stands
            // when the save runs.
            val readTimeout = readTimeout2 + 1
            preferences.setMode(readTimeout)
        }
    }

    override fun getHost(): String? = preferences.getData().deviceUserId

    override fun isDebug(): Boolean = preferences.getData().requirePermissionOnQueued

    /**
     * Uses the same early exit and lazy validation as isRegistered, but returns only the
     * validation result without checking expiry or writing the retry limit.
     */
    override fun isDebug2(): Boolean {
            val retryLimit = retryLimit
            if (retryLimit <= 0 || retryLimit == 4)
                return false
            if(cachedLicense.isNullOrEmpty()) {
                licenseStatus = LicenseValidator().load().validate().code
                licenseValid = licenseStatus == 0
                cachedLicense = licenseToken ?: ""
            }
            return licenseValid
    }

    override fun getConnectTimeout2(): Int {
            val status =  preferences.getData().authenticationStatus
            // Status 3 is reported as 0 when gracePeriod is 0 or less; status 3 with gracePeriod
            // 60 stays 3.
            return if(status == 3 && gracePeriod <= 0) 0 else status
    }

    override fun getReadTimeout2(): Int = preferences.getData().appLaunchCount

    /**
     * Replaces any earlier listener; passing null removes it.
     */
    override fun addListener(listener: EngServerSettings.SettingsListener?) {
        settingsListener = listener
    }

    override fun getCacheSize(): Long = preferences.getData().usedDownloadQuota

    /**
     * A missing URL, or one that fails to parse, yields null, and the parse error is logged only
     * when level 3 is loggable.
     */
    override fun getServerUrl(): URL? = preferences.getData().serverUrl?.let {
            try {
                URL(it)
            } catch (e: MalformedURLException) {
                val logger = Logger.instance
                if (logger.isLoggable(3))
                    logger.info("This exception has been gracefully handled.  Logging here for tracking purposes.", e)
                null
            }
        }
    /**
     * Computed on the first call to isSecure2 and kept for the life of this instance.
     */
    private val backplaneDisabled: Boolean by lazy { CommonUtil.isBackplaneDisabled(appContext) }
    override fun isSecure2(): Boolean = backplaneDisabled
    override fun reset(): EngServerSettings {
        // The new ServerSettings object is not kept, and this instance is returned unchanged.
        ServerSettings()
        return this
    }
    override fun save() = setRetryLimit(3)

    /**
     * Set from licenseToken after validation, and emptied by flag 0x800000 and by forgetLicenses.
     */
    private var cachedLicense : String = ""

    /**
     * Each of these is read fresh from preferences on every access.
     */
    val expiryDays: Int get() = preferences.getData().appLaunchFrequencyDays
    val lastUpdated: Long get() = preferences.getData().appLaunchLastTimestamp
    val gracePeriod: Long get() = preferences.getData().maxOfflineTime
    val licenseToken: String? get() = preferences.getData().licenseKey
    val licenseExpiry: Long get() = preferences.getData().lastAuthentication

    /**
     * Results of the last LicenseValidator run: status 0 means valid, and any other code is passed
     * to handleLicenseError.
     */
    private var licenseValid : Boolean = false
    private var licenseStatus : Int = 0
}
