/*
 * Keeps a key-value registry and one server settings record in memory, backed by the database
 * DAOs. The init coroutine loads registry rows, imports legacy JSON cache files when the old
 * content provider still has data, and adds any missing ids, seed and salt entries. It then sets
 * isLoaded, runs the loaded callbacks, imports or creates the settings row, and finally sets
 * initialised. Each setter changes the in-memory settings and the mirror under the database lock,
 * stamps lastUpdate and ORs in a change bit, and writes to the DAO only after initialisation.
 * observeServerSettings collects settings emissions; for an emission older than lastUpdate it
 * copies the flagged fields back from the mirror before adopting it.
 */
package app.event.repository

import android.content.ContentProviderClient
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Base64
import android.util.Log
import app.clock.DeviceIdProvider
import app.clock.Logger
import app.clock.NetworkConfig
import app.sdk.data.model.RegistryEntry
import app.drm.data.ServerSettings
import app.storage.PreferenceStore
import com.briridor.common.database.impl.CommonDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.internal.io.FileSystem
import okio.buffer
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.KeyGenerator

/**
 * SettingsRepositoryImpl.kt
 *
 * Repository implementation for managing server settings, registry entries,
 * and credential storage for the backplane. Provides a bridge between Room-persisted
 * data and in-memory cached settings, with change-flag tracking so values set locally
 * are kept when the database flow emits settings older than the last local update.
 *
 * Change-flag bit assignments:
 *   0x0000001                – mdd
 *   0x0000002                – version
 *   0x0000004                – maxAccount
 *   0x0000008                – moff
 *   0x0000010                – maxDownloads
 *   0x0000020                – enabled flag
 *   0x0000040 / 0x0000080    – eap / ead
 *   0x0000100                – rpq
 *   0x0000200                – usedQuota
 *   0x0000400                – credentials (baseUrl / userId)
 *   0x0000800                – deviceId (setToken)
 *   0x0001000                – externalId (setUserId)
 *   0x0002000                – lastAuth
 *   0x0004000                – notificationToken (setRegion)
 *   0x0008000                – mode / timeout / limit (setMode / setTimeout / setCount / reset)
 *   0x0010000                – enabled + nickname (setFlag)
 *   0x0800000                – limit / bitrate / license (setBitrate)
 *   0x1000000 / 0x2000000    – eap / ead increased
 *   0x4000000                – usedQuota increased
 */
class SettingsRepositoryImpl(context: Context) : PreferenceStore {

    /**
     * The application context is used for the content resolver in hasProviderData and for the
     * device id lookup when the device is first registered.
     */
    private val appContext = context.applicationContext

    /**
     * Resolved on first use, which is either hasProviderData during init or a getUserId call; the
     * value is then reused.
     */
    private val _appAuthority: String by lazy { NetworkConfig.helper.getAuthority(context) }

    /**
     * Besides giving access to the DAOs, this object is the monitor that every settings setter and
     * the settings collector lock on, so settings, mirrorSettings, lastUpdate and changeFlags
     * change together.
     */
    private val database = CommonDatabase.getOrCreate(context)

    /**
     * Started by the first addLoadedCallback and cancelled again by removeLoadedCallback when the
     * last callback is removed.
     */
    private var registryJob: Job? = null
    /**
     * Set by the first observeServerSettings call; while it is non-null, later calls do not start
     * a second collector.
     */
    private var serverJob: Job? = null

    // Callbacks invoked when the registry has loaded or changed
    private val loadedCallbacks = ArrayList<(() -> Unit)>()
    /**
     * Set to true in step 3 of init while the registry lock is held. Until then getValue returns
     * null and put only caches values in memory.
     */
    private var isLoaded = false
    /**
     * Set as the last step of init. Until then setters change only the in-memory state and return
     * before any DAO write, and saveCredentials also logs a warning.
     */
    private var initialised = false

    // The current settings
    private var settings: ServerSettings? = ServerSettings()
    // Last settings emitted by the database, used to compute what changed
    private var pendingSettings: ServerSettings? = ServerSettings()
    // Copy of locally set values, reapplied to database emissions older than the last local update
    private var mirrorSettings: ServerSettings? = ServerSettings()

    // Timestamp of the last local update; used to reject stale server sync callbacks
    private var lastUpdate = 0L
    // Bitfield tracking which fields were changed locally but not yet confirmed by a DB emission
    private var changeFlags: Int = 0
    /**
     * Guarded by synchronized(registry). It holds the registry values that getValue returns, and
     * every registry collector emission replaces its whole content.
     */
    private val registry = LinkedHashMap<String, String?>()

    init {
        // Runs on the Default dispatcher, so the constructor returns at once. Steps 0 to 4 run in
        // order, and readers see registry values only once step 3 has set isLoaded.
        CoroutineScope(Dispatchers.Default).launch {
            // 0. initialize registry
            var upgrading = false
            // An empty map means the database has no registry rows, which the code treats as a
            // first start; only then is a legacy import tried.
            var registryMap: MutableMap<String, String?> = buildRegistryMap()

            // 1. migrate data from content provider / legacy cache file
            if (registryMap.isEmpty()) {
                Logger.logger.info("First time common registry startup")
                // check for content provider to determine if upgrading
                upgrading = hasProviderData()
                if (upgrading) {
                    Logger.logger.debug("Checking for registry upgrade")
                    // Only the first line of this cache file is read and parsed as one JSON
                    // object. Each key is written both to the local map and to the database.
                    val fileStore = File(context.cacheDir, "registry_import.json")
                    if (fileStore.exists()) {
                        Logger.logger.info("Trying to upgrade registry from previous version")
                        try {
                            // readUtf8Line returns null for an empty file, in which case nothing
                            // is imported and the file is still deleted.
                            FileSystem.Companion.SYSTEM.source(fileStore)
                                .use { fileSource ->
                                    fileSource.buffer().use { source ->
                                        source.readUtf8Line()?.let { importedData ->
                                            val json = JSONObject(importedData)
                                            val keys = json.keys()
                                            while (keys.hasNext()) {
                                                val key = keys.next()
                                                // getString coerces non-string JSON values to text,
                                                // so a numeric value such as 5 is stored as "5".
                                                val value = json.getString(key)
                                                registryMap[key] = value
                                                database.eventDao.insert(RegistryEntry(key = key, value = value))
                                            }
                                        }
                                    }
                                }
                        } catch (e: Exception) {
                            // Any failure while reading or parsing stops the import here; rows
                            // already inserted before the failure stay in the database and the
                            // map.
                            Logger.logger.warn("Could not import registry keys during upgrade")
                        }
                        // The file is deleted whether the import worked or not, so the import runs
                        // at most once.
                        fileStore.delete()
                    }
                }
            }

            // 2. check all required registry entries are set — add initialiser keys if missing
            val requiredKeys = ArrayList(registryMap.keys)
            // requiredKeys is a snapshot of the keys taken before any entries are added. Unlike
            // the seed and salt below, initIds writes the ids row only to the database and does
            // not add it to registryMap.
            if (!requiredKeys.contains("ids")) {
                initIds()
            }
            if (!requiredKeys.contains("simpleWidgetLineLength")) {
                // set random seed
                val seed = SecretGenerator.generateSeed()
                // The seed is the decimal text of a signed Long, so it can begin with a minus
                // sign.
                database.eventDao.insert(RegistryEntry(key = "simpleWidgetLineLength", value = seed))
                registryMap["simpleWidgetLineLength"] = seed
            }
            if (!requiredKeys.contains("simpleWidgetTextLength")) {
                // set random salt
                val salt = SecretGenerator.generateSalt()
                // The salt is Base64 text of 16, 24 or 32 random bytes, depending on the largest
                // AES key size the provider accepts.
                database.eventDao.insert(RegistryEntry(key = "simpleWidgetTextLength", value = salt))
                registryMap["simpleWidgetTextLength"] = salt
            }

            // 3. enable clients to read settings
            synchronized(registry) {
                // Values put before loading finished are copied out first. putAll then writes the
                // database values over them, and the replay through put restores them and, now
                // that isLoaded is true, persists them. Example: put("a","x") ran early while the
                // database holds a="y"; after putAll a is "y", then put sets it back to "x" and
                // updates the row.
                val update = registry.toMap()
                registry.putAll(registryMap)
                isLoaded = true
                update.forEach {
                    // changed during initialisation
                    put(it.key, it.value)
                }
                // Callbacks run while the registry lock is held; a callback that calls getValue or
                // put re-enters the same monitor on the same thread.
                loadedCallbacks.forEach { it() }
            }

            // 4. migrate settings from content provider / legacy cache file
            if (upgrading) {
                Logger.logger.debug("Checking for settings upgrade")
                // Only read when the content provider reported data. The first line is parsed by
                // parseSettings and saved with the current time as its timestamp.
                val fileStore = File(context.cacheDir, "server_import.json")
                if (fileStore.exists()) {
                    Logger.logger.info("Trying to upgrade settings from previous version")
                    try {
                        FileSystem.SYSTEM.source(fileStore)
                            .use { fileSource ->
                                fileSource.buffer().use { source ->
                                    source.readUtf8Line()?.let { importedData ->
                                        val json = JSONObject(importedData)
                                        val s = parseSettings(json)
                                        // store new server settings
                                        database.settingsDao.saveTimestamp(s, System.currentTimeMillis())
                                        // The imported record replaces the in-memory settings
                                        // directly; the mirror and changeFlags are left unchanged.
                                        settings = s
                                    }
                                }
                            }
                    } catch (e: Exception) {
                        // unable to migrate settings
                        Logger.logger.warn("Could not import registry keys during upgrade")
                    }
                    // Deleted even when parsing failed, so a bad file is not retried on the next
                    // start.
                    fileStore.delete()
                }
            } else if (database.settingsDao.getSettings() == null) {
                // no settings found
                Logger.logger.debug("Initialising server settings")
                // might be first time starting service without content provider being present
                settings?.let {
                    // When no settings row exists, the current in-memory settings, which are a
                    // default ServerSettings at this point, are saved first.
                    database.settingsDao.saveTimestamp(it, System.currentTimeMillis())
                }
                // getData returns the in-memory settings here, because they are non-null unless a
                // setter has cleared them. They are passed to registerDevice together with the
                // platform device id.
                val params = getData()
                // register the device with the current settings
                database.settingsDao.registerDevice(params, DeviceIdProvider.getDeviceId(this@SettingsRepositoryImpl.appContext))
            }
            // From here on, setters write their changes through to the DAO instead of returning
            // early.
            initialised = true
        }
    }

    /**
     * Generates an id token from the current time and stores it in the
     * registry. Called only when no ids entry exists yet.
     */
    private fun initIds() {
        // Seconds since the epoch. The same value becomes both parts of the digest input and the
        // prefix of the stored value.
        val primers = System.currentTimeMillis() / 1000
        // For example, primers 1000 gives the input "1000examplevendor1000".
        val rand = "" + primers + "examplevendor" + primers
        // "0" is stored as the key part only if SHA-256 is unavailable.
        var key = "0"
        try {
            val digester = MessageDigest.getInstance("SHA-256")
            digester.reset()
            // Signum 1 makes the digest a non-negative number, and toString(16) drops leading
            // zeros, so the hex text can be shorter than 64 characters.
            key = BigInteger(1, digester.digest(rand.toByteArray())).toString(16)
        } catch (e: NoSuchAlgorithmException) {
            val msg = "Caught NoSuchAlgorithmException during ids creation"
            Logger.logger.error(msg)
        }
        // Stored as "seconds:hex", for example "1000:" followed by the digest hex.
        val value = "$primers:$key"
        database.eventDao.insert(RegistryEntry(key = "ids", value = value))
    }

    /**
     * Returns true if the legacy content provider contains at least one settings row,
     * indicating that a data upgrade is required.
     */
    fun hasProviderData(): Boolean {
        // The API level decides below whether the client is closed or released.
        val sdk = Build.VERSION.SDK_INT
        var client: ContentProviderClient? = null
        // check for ContentProvider to determine if upgrading
        val url = Uri.parse("content://$_appAuthority/settings")
        var result: Cursor? = null
        var migrated = false
        try {
            // A null client means no such provider exists; the early return still runs the finally
            // block, where client is null and nothing is closed.
            client = appContext.contentResolver.acquireContentProviderClient(url)
                ?: return false
            result = client.query(
                    url,
                    null,  // all fields
                    null,
                    null,
                    null)
            // A single row is enough to treat the start as an upgrade; a null cursor or zero rows
            // leaves the result false.
            if (result != null && result.count > 0) {
                migrated = true
            }
        } catch (e: Exception) {
            // Any exception during acquire or query is only logged, at debug level, and the method
            // returns false.
            if (Logger.logger.isLoggable(Log.DEBUG)) {
                val msg = "check CP present load exception: " + e.message
                Logger.logger.debug(msg)
            }
        } finally {
            result?.close()
            // ContentProviderClient.close() exists from API 24 (N); older releases use release().
            if (client != null) if (sdk >= Build.VERSION_CODES.N) {
                client.close()
            } else {
                client.release()
            }
        }
        return migrated
    }

    /**
     * Parses a JSON object from the legacy content provider response into
     * a [ServerSettings] instance.
     */
    fun parseSettings(json: JSONObject): ServerSettings {
        // Arguments are positional. Missing numeric keys fall back to the given defaults,
        // optString gives an empty string for missing keys, and the int flags count as true only
        // when they equal 1. The leading argument and the trailing six are fixed values not read
        // from the JSON.
        return ServerSettings(
                1,
                json.optLong("mdd", Long.MAX_VALUE),
                json.optLong("moff", 60L),
                json.optLong("eap", Long.MAX_VALUE),
                json.optLong("ead", Long.MAX_VALUE),
                json.optLong("used_quota", 0),
                json.optInt("enabled", 0) == 1,
                json.optString("device_id"),
                json.optString("external_id"),
                json.optString("user_id"),
                json.optString("nickname"),
                json.optString("notification_token"),
                json.optInt("auth_status", 0),
                json.optLong("last_auth", 0),
                json.optString("public_key"),
                json.optString("private_key"),
                json.optString("base_url"),
                json.optInt("backplane_disabled", 0) == 1,
                json.optLong("max_downloads", 100),
                json.optLong("max_account", Long.MAX_VALUE),
                json.optLong("max_asset", Long.MAX_VALUE),
                json.optLong("startup_time", 0),
                json.optInt("rpq", 0) == 1,
                json.optString("license_key"),
                json.optString("license_sig"),
                json.optLong("max_copies", Long.MAX_VALUE),
                json.optInt("launch_freq_days", 14),
                json.optInt("launch_count", 0),
                json.optLong("launch_last_timestamp", 0),
                true,
                0.0,
                Int.MAX_VALUE,
                0,
                0,
                1
        )
    }

    /**
     * Compares [a] and [b] field by field and returns a bitfield
     * indicating which properties differ. Callers use this mask to decide whether
     * a state update should be forwarded to observers.
     */
    private fun computeChangeFlags(a: ServerSettings, b: ServerSettings): Int {
        // a is the previous database emission and b the new one. Bits for fields that differ are
        // ORed into one mask, and the increase bits are added only when b's value is larger.
        // Example: expireAfterPlay 10 then 20 gives 0x40 or 0x1000000, which is 0x1000040. Fields
        // not compared here, such as the nickname and the notification token, never set a bit.
        var change = 0
        if (a.maxAssetDownloads != b.maxAssetDownloads) change = change or 0x2
        if (a.maxDevicesAllowedForDownload != b.maxDevicesAllowedForDownload) {
            change = change or 0x1
        }
        if (a.expireAfterPlay != b.expireAfterPlay) {
            change = change or 0x40
            if (b.expireAfterPlay > a.expireAfterPlay) change = change or 0x1000000
        }
        if (a.expireAfterDownload != b.expireAfterDownload) {
            change = change or 0x80
            if (b.expireAfterDownload > a.expireAfterDownload) change = change or 0x2000000
        }
        if (a.usedDownloadQuota != b.usedDownloadQuota) {
            change = change or 0x200
            if (b.usedDownloadQuota > a.usedDownloadQuota) change = change or 0x4000000
        }
        if (a.maxOfflineTime != b.maxOfflineTime) {
            change = change or 0x8
        }
        if (a.maxAccountDownload != b.maxAccountDownload) {
            change = change or 0x4
        }
        if (a.maxPermittedDownloads != b.maxPermittedDownloads) {
            change = change or 0x10
        }
        if (a.downloadEnabled != b.downloadEnabled) {
            change = change or 0x20
        }
        if (a.licenseSignature != b.licenseSignature) {
            // licenseSignature, licenseKey and authenticationStatus all map to the same bit, so
            // the mask cannot tell which of them changed.
            change = change or 0x800000
        }
        if (a.licenseKey != b.licenseKey) {
            change = change or 0x800000
        }
        if (a.authenticationStatus != b.authenticationStatus) {
            change = change or 0x800000
        }
        if (a.requirePermissionOnQueued != b.requirePermissionOnQueued) {
            change = change or 0x100
        }
        // A change to the server URL, the user id or both sets the single credentials bit.
        if (a.serverUrl != b.serverUrl || a.deviceUserId != b.deviceUserId) {
            change = change or 0x400
        }
        return change
    }

    /** Loads all persisted key-value registry rows into a plain [Map]. */
    private fun buildRegistryMap(): MutableMap<String, String?> {
        // A null result from getAll yields an empty map. If a key appears twice, associateTo keeps
        // the last value.
        return database.eventDao.getAll()?.associateTo(LinkedHashMap()) {
            it.key to it.value
        } ?: LinkedHashMap()
    }

    /**
     * Updates the external identity in the current settings and the local mirror.
     */
    override fun setUserId(extDevId: String?) {
        // Every setter takes this same lock so that an emission being processed by the collector
        // never sees a half-applied local change.
        synchronized(database) {
            settings?.let {
                it.externalDeviceId = extDevId
            }
            mirrorSettings?.externalDeviceId = extDevId
            lastUpdate = System.currentTimeMillis()
            // With this bit set, an older database emission keeps the locally set
            // externalDeviceId; saveCredentials' bit has the same effect.
            changeFlags = changeFlags or 0x1000
        }
        if (!initialised) return
        // lastUpdate is passed along with the value, presumably so the database row carries a
        // timestamp the collector can compare with lastUpdate.
        database.settingsDao.removeDevice(extDevId, lastUpdate)
    }

    override fun setToken(devId: String) {
        synchronized(database) {
            // getData returns the current settings object itself when it is non-null, so this
            // changes that instance. Only when settings is null does it load the DAO row or a
            // default.
            val copy = getData()
            copy.deviceId = devId
            settings = copy
            mirrorSettings?.deviceId = devId
            lastUpdate = System.currentTimeMillis()
            changeFlags = changeFlags or 0x800
        }
        if (!initialised) return
        // settings was just assigned a non-null value, so the !! cannot fail unless another setter
        // cleared it in between.
        database.settingsDao.registerDevice(settings!!, devId)
    }

    override fun setEnabled(enabled: Boolean) {
        synchronized(database) {
            settings?.let {
                it.downloadEnabled = enabled
            }
            mirrorSettings?.downloadEnabled = enabled
            lastUpdate = System.currentTimeMillis()
            changeFlags = changeFlags or 0x20
        }
        if (!initialised) return
        database.settingsDao.updateEnabled(enabled, lastUpdate)
    }

    override fun getValue(registryKey: String): String? {
        synchronized(registry) {
            // Returns null before loading completes, even for keys that are already in the map.
            return if (isLoaded) registry[registryKey] else null
        }
    }

    /**
     * No change flag is updated here, so an emission older than lastUpdate keeps its own limit
     * unless 0x800000 or 0x8000 is already set.
     */
    override fun setLimit(limit: Int) {
        synchronized(database) {
            settings?.let {
                it.authenticationStatus = limit
            }
            mirrorSettings?.authenticationStatus = limit
            lastUpdate = System.currentTimeMillis()
        }
        if (!initialised) return
        // Both timestamp arguments are taken at call time and can differ slightly from lastUpdate.
        database.settingsDao.updateQuota(limit, System.currentTimeMillis(), System.currentTimeMillis())
    }

    override fun setTimeout(timeout: Long) {
        synchronized(database) {
            settings?.let {
                // The timeout is stored in appLaunchLastTimestamp, which bit 0x8000 restores
                // together with appLaunchCount and authenticationStatus.
                it.appLaunchLastTimestamp = timeout
            }
            mirrorSettings?.appLaunchLastTimestamp = timeout
            lastUpdate = System.currentTimeMillis()
            changeFlags = changeFlags or 0x8000
        }
        if (!initialised) return
        database.settingsDao.deleteRange(timeout, lastUpdate)
    }

    override fun reset() {
        synchronized(database) {
            settings?.let {
                // Clears both launch fields in the current settings and the mirror; the DAO
                // receives only the timestamp.
                it.appLaunchLastTimestamp = 0
                it.appLaunchCount = 0
            }
            mirrorSettings?.appLaunchLastTimestamp = 0
            mirrorSettings?.appLaunchCount = 0
            lastUpdate = System.currentTimeMillis()
            changeFlags = changeFlags or 0x8000
        }
        if (!initialised) return
        database.settingsDao.deleteBefore(lastUpdate)
    }

    override fun setFlag(enabled: Boolean, nickname: String) {
        synchronized(database) {
            // getData runs inside the lock, so a fallback DAO read also happens while the database
            // monitor is held.
            val copy = getData()
            copy.downloadEnabled = enabled
            copy.deviceNickname = nickname
            settings = copy
            mirrorSettings?.downloadEnabled = enabled
            mirrorSettings?.deviceNickname = nickname
            lastUpdate = System.currentTimeMillis()
            // Bit 0x10000 restores both downloadEnabled and deviceNickname from the mirror.
            changeFlags = changeFlags or 0x10000
        }
        if (!initialised) return
        database.settingsDao.updateAuthentication(enabled, nickname, lastUpdate)
    }

    override fun setCount(count: Int) {
        synchronized(database) {
            val copy = getData()
            // One call sets the status and clears both launch fields; bit 0x8000 restores all
            // three from the mirror.
            copy.authenticationStatus = count
            copy.appLaunchLastTimestamp = 0
            copy.appLaunchCount = 0
            settings = copy
            mirrorSettings?.authenticationStatus = count
            mirrorSettings?.appLaunchLastTimestamp = 0
            mirrorSettings?.appLaunchCount = 0
            lastUpdate = System.currentTimeMillis()
            changeFlags = changeFlags or 0x8000
        }
        if (!initialised) return
        database.settingsDao.updateStatus(count, lastUpdate)
    }

    override fun removeLoadedCallback(loaded: () -> Unit) {
        synchronized(registry) {
            // Removal uses lambda equality, so the same function reference that was added must be
            // passed.
            loadedCallbacks.remove(loaded)
            // The collector is cancelled once no callbacks remain. The next added callback starts
            // a new one.
            if (loadedCallbacks.isEmpty()) {
                // Cancelling and clearing the job lets the next addLoadedCallback start a fresh
                // collector.
                registryJob?.cancel()
                registryJob = null
            }
        }
    }

    /**
     * Returns the authority string resolved from NetworkConfig, not a value from the settings.
     */
    override fun getUserId(): String = _appAuthority

    override fun saveCredentials(aServerUrl: String, extDevId: String?, aUser: String,
                                 privKey: String, pubKey: String, authTime: Long) {
        synchronized(database) {
            // The keys and startupTime are changed along with the URL and ids; the 0x400 restore
            // path covers them.
            settings?.apply {
                // The 0x400 restore path reapplies these from the mirror: the server URL, the keys,
                // userId, externalId and lastAuth.
                serverUrl = aServerUrl
                externalDeviceId = extDevId
                deviceUserId = aUser
                privateKey = privKey
                publicKey = pubKey
                startupTime = authTime
            }
            mirrorSettings?.apply {
                serverUrl = aServerUrl
                externalDeviceId = extDevId
                deviceUserId = aUser
                privateKey = privKey
                publicKey = pubKey
                startupTime = authTime
            }
            lastUpdate = System.currentTimeMillis()
            changeFlags = changeFlags or 0x400
        }
        // save settings
        if (!initialised) {
            // Before initialisation the values stay only in memory and the DAO write is skipped.
            Logger.logger.warn("Backplane credentials update before any previous data can be loaded")
            return
        }
        // insertEvent returns the number of rows changed; anything other than exactly 1 only logs
        // a warning.
        val changed = database.settingsDao.insertEvent(aServerUrl, extDevId, aUser, privKey, pubKey, authTime, lastUpdate)
        if (changed != 1) {
            Logger.logger.warn("Backplane credential update changed $changed lines!")
        }
    }

    override fun setBitrate(limit: Int, bitrate: Long) {
        synchronized(database) {
            settings?.apply {
                // Stores limit as authenticationStatus and bitrate as lastAuthentication, which
                // bit 0x800000 restores from the mirror.
                this.authenticationStatus = limit
                this.lastAuthentication = bitrate
            }
            mirrorSettings?.apply {
                this.authenticationStatus = limit
                this.lastAuthentication = bitrate
            }
            lastUpdate = System.currentTimeMillis()
            changeFlags = changeFlags or 0x800000
        }
        if (!initialised) return
        database.settingsDao.updateQuota(limit, bitrate, lastUpdate)
    }

    override fun setMode(mode: Int) {
        synchronized(database) {
            // The mode is stored as appLaunchCount.
            settings?.appLaunchCount = mode
            mirrorSettings?.appLaunchCount = mode
            lastUpdate = System.currentTimeMillis()
            changeFlags = changeFlags or 0x8000
        }
        if (!initialised) return
        database.settingsDao.updateSetting(mode, lastUpdate)
    }

    override fun getData(): ServerSettings {
        // On the main thread with no cached settings, a fresh default is returned instead of a DAO
        // query. Otherwise the order is cached settings, then the DAO row, then a default.
        if (settings == null && Looper.myLooper() == Looper.getMainLooper()) {
            return ServerSettings()
        }
        return settings ?: database.settingsDao.getSettings() ?: ServerSettings()
    }

    override fun addLoadedCallback(loaded: () -> Unit) {
        // A callback that is already registered is ignored, so it is not run twice per change.
        if (loadedCallbacks.contains(loaded)) return
        synchronized(registry) {
            loadedCallbacks.add(loaded)
        }
        if (registryJob == null) {
            // The first callback starts one collector shared by all callbacks; later callbacks are
            // run once right away if the registry is already loaded.
            registryJob = CoroutineScope(Dispatchers.Default).launch {
                database.eventDao.observeAll().collect { observed ->
                    if (isLoaded) {
                        val update = observed.associateTo(LinkedHashMap<String, String?>()) {
                            it.key to it.value
                        }.toMap()
                        synchronized(registry) {
                            // update value & call callbacks
                            registry.clear()
                            registry.putAll(update)
                            // notify observers
                            loadedCallbacks.forEach { it() }
                        }
                    }
                }
            }
        } else {
            synchronized(registry) {
                if (isLoaded) loaded()
            }
        }
    }

    override fun put(registryKey: String, value: String?) {
        synchronized(registry) {
            // The value goes into memory first. Before loading, nothing is written to the
            // database, and init step 3 replays it later.
            registry[registryKey] = value
            if (isLoaded) {
                if (registry.containsKey(registryKey)) {
                    // An existing row is updated through a copy with the new value; otherwise a
                    // new row is inserted. Null values are stored as null.
                    val entry = database.eventDao.getByKey(registryKey)
                    if (entry != null) {
                        database.eventDao.update(entry.copy(value = value))
                    } else {
                        database.eventDao.insert(RegistryEntry(key = registryKey, value = value))
                    }
                } else {
                    // new entry
                    database.eventDao.insert(RegistryEntry(key = registryKey, value = value))
                }
            }
        }
    }

    override fun setData(settings: ServerSettings) {
        synchronized(database) {
            this.settings = settings
            mirrorSettings = settings
            lastUpdate = System.currentTimeMillis()
            // 0.inv() is -1, so every bit is set. An older emission is then replaced by
            // mirrorSettings as a whole instead of field by field.
            changeFlags = changeFlags or 0.inv()
        }
        if (!initialised) return
        database.settingsDao.saveTimestamp(settings, lastUpdate)
    }

    override fun setRegion(pushToken: String?) {
        synchronized(database) {
            settings?.let {
                it.deviceNotificationToken = pushToken
            }
            mirrorSettings?.deviceNotificationToken = pushToken
            lastUpdate = System.currentTimeMillis()
            changeFlags = changeFlags or 0x4000
        }
        if (!initialised) return
        // The push token is stored in deviceNotificationToken, and bit 0x4000 restores it from the
        // mirror.
        database.settingsDao.updateDevice(pushToken, lastUpdate)
    }

    override fun observeServerSettings(loaded: (Int?) -> Unit) {
        if (serverJob == null) {
            // Only the first caller's callback receives emissions. Later callers get a single null
            // invocation under the lock.
            serverJob = CoroutineScope(Dispatchers.Default).launch {
                database.settingsDao.observeSettings().collect { newData ->
                    synchronized(database) {
                        if (newData != null) {
                            var flags: Int? = null
                            pendingSettings?.let {
                                // The mask is computed against the previous emission before any
                                // restore, so fields copied back from the mirror do not change it.
                                // The first emission is compared with a default ServerSettings.
                                flags = computeChangeFlags(it, newData)
                            }
                            pendingSettings = newData
                            // check timestamp
                            if (newData.modifiedAt >= lastUpdate) {
                                // auto-update server settings
                                changeFlags = 0
                                // An emission stamped at or after the last local change already
                                // includes every local write, so all flags are cleared and the
                                // emission is adopted as it is.
                                settings = newData
                            } else {
                                // keep fields changed locally since the last update
                                // update credentials from locally set values
                                if (changeFlags and 0x400 == 0x400) {
                                    // When the emission is older than the last local change, each
                                    // flagged group is copied from the mirror into it, so local
                                    // values win over stale database values.
                                    newData.serverUrl = mirrorSettings?.serverUrl
                                    newData.privateKey = mirrorSettings?.privateKey
                                    newData.publicKey = mirrorSettings?.publicKey
                                    newData.deviceUserId = mirrorSettings?.deviceUserId
                                }
                                // update user ID from locally set values
                                if (changeFlags and 0x1000 == 0x1000 ||
                                        changeFlags and 0x400 == 0x400
                                ) {
                                    newData.externalDeviceId = mirrorSettings?.externalDeviceId
                                }
                                // update device ID from locally set values
                                if (changeFlags and 0x800 == 0x800) {
                                    newData.deviceId = mirrorSettings?.deviceId
                                }
                                // update last auth time from locally set values
                                if (changeFlags and 0x2000 == 0x2000 ||
                                        changeFlags and 0x400 == 0x400
                                ) {
                                    // startupTime is the value set by saveCredentials as authTime,
                                    // so either the lastAuth bit or the credentials bit restores
                                    // it.
                                    newData.startupTime = mirrorSettings!!.startupTime
                                }
                                // update enabled from locally set values
                                if (changeFlags and 0x20 == 0x20) {
                                    newData.downloadEnabled = mirrorSettings!!.downloadEnabled
                                }
                                // update capabilities from locally set values
                                if (changeFlags and 0x800000 == 0x800000) {
                                    newData.authenticationStatus = mirrorSettings!!.authenticationStatus
                                    newData.lastAuthentication = mirrorSettings!!.lastAuthentication
                                    newData.licenseKey = mirrorSettings?.licenseKey
                                    newData.licenseSignature = mirrorSettings?.licenseSignature
                                }
                                // update notification token from locally set values
                                if (changeFlags and 0x4000 == 0x4000) {
                                    newData.deviceNotificationToken = mirrorSettings?.deviceNotificationToken
                                }
                                // update mode, timeout and limit from locally set values
                                if (changeFlags and 0x8000 == 0x8000) {
                                    newData.appLaunchCount = mirrorSettings!!.appLaunchCount
                                    newData.appLaunchLastTimestamp = mirrorSettings!!.appLaunchLastTimestamp
                                    // When both 0x800000 and 0x8000 are set, authenticationStatus
                                    // is written twice from the mirror, with the same result.
                                    newData.authenticationStatus = mirrorSettings!!.authenticationStatus
                                }
                                // update nickname from locally set values
                                if (changeFlags and 0x10000 == 0x10000) {
                                    newData.downloadEnabled = mirrorSettings!!.downloadEnabled
                                    newData.deviceNickname = mirrorSettings?.deviceNickname
                                }
                                // check whether all fields were replaced locally
                                if (changeFlags and 0.inv() == -1) {
                                    // Only setData sets every bit, giving -1. Example: after
                                    // setData, flags are -1 and an older emission is replaced by
                                    // mirrorSettings.
                                    settings = mirrorSettings
                                } else {
                                    settings = newData
                                }
                            }
                            // The callback runs for the first emission, where flags is null, and
                            // whenever some compared field differed. It is called while the
                            // database lock is held.
                            if (flags == null || flags!! > 0) {
                                loaded.invoke(flags)
                            }
                        }
                    }
                }
            }
        } else {
            synchronized(database) {
                // The null argument tells the caller that no change mask is available for this
                // call.
                loaded.invoke(null)
            }
        }
    }

    /** Generates random salt and seed values stored under the simpleWidget registry keys. */
    private object SecretGenerator {
        /** Selects the maximum available AES key size (32, 24, or 16 bytes). */
        @Throws(NoSuchAlgorithmException::class)
        private fun selectKeySize(): Int {
            // Tries 256-bit, then 192-bit, then 128-bit AES and returns the key length in bytes.
            // Example: if 256 is rejected and 192 accepted, the result is 24.
            val rnd = SecureRandom()
            val kg = KeyGenerator.getInstance("AES")
            // ensure AES key size can be attempted
            var size: Int
            try {
                kg.init(256, rnd)
                size = 32
            } catch (e: Exception) {
                try {
                    kg.init(192, rnd)
                    size = 24
                } catch (e2: Exception) {
                    // If even 128-bit fails, that exception leaves the method and reaches
                    // generateSalt's caller.
                    kg.init(128, rnd)
                    size = 16
                }
            }
            return size
        }

        /** Generates a new random salt encoded as a Base-64 string. */
        @Throws(NoSuchAlgorithmException::class)
        fun generateSalt(): String {
            val length = selectKeySize()
            val salt = ByteArray(length)
            val rnd = SecureRandom()
            rnd.nextBytes(salt)
            Logger.logger.debug("salt length: $length")
            // NO_PADDING drops the trailing '='. For example, 24 bytes encode to 32 characters,
            // and 32 bytes to 43 characters.
            return Base64.encodeToString(salt, Base64.NO_PADDING)
        }

        /** Generates a new random seed from the most significant bits of a random UUID. */
        fun generateSeed(): String {
            Logger.logger.error("Generating new seed")
            // mostSignificantBits is a signed Long, so its decimal text can be negative and up to
            // 20 characters long with the sign.
            return java.lang.Long.toString(UUID.randomUUID().mostSignificantBits)
        }
    }
}
