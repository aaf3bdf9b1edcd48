/*
 * Keeps a corrected wall-clock time from three sources: an NTP-style sampler, the Date header of
 * an HTTP HEAD request, and offsets reported back by server calls. Each source is stored as a
 * reading paired with the elapsedRealtime at which it was taken, so later reads add the time
 * elapsed since then. A HandlerThread, created on the first reset and torn down on the last stop,
 * runs connectivity checks that lead to sync tasks. Readings are saved as a colon-joined string
 * with a hash, and are reloaded on start or when the preference store reports new data.
 */
package app.clock

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import app.download.model.PushSessionState
import app.storage.PreferenceStore
import com.briridor.common.comms.ServerComms
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class VirtuosoClock(private val context: Context) : PushSessionState {
    
    /**
     * Exists only between the first reset and the matching last stop; scheduleCheck and
     * scheduleSyncDelayed post nothing while the handler is null.
     */
    private var updateThread: HandlerThread? = null
    private var updateHandler: Handler? = null
    /**
     * Network reading: networkTime was correct when elapsedRealtime equalled elapsedAtNetworkSync,
     * and systemTime is the wall clock recorded with it.
     */
    private var networkTime: Long = 0
    private var elapsedAtNetworkSync: Long = 0
    private var systemTime: Long = 0
    /**
     * Server reading: serverTime was correct at elapsedAtServerSync, and serverSyncBase is the
     * wall clock recorded with it.
     */
    private var serverTime: Long = 0
    private var elapsedAtServerSync: Long = 0
    private var serverSyncBase: Long = 0
    /**
     * Set by pause, forceReload and init's reboot handling so the trust and sync checks report
     * stale; only a stored update (doStore true) clears it.
     */
    private var forceUpdate: Boolean = false
    /**
     * elapsedRealtime when the last sync task was posted; isStale compares against it.
     */
    private var lastSyncElapsed: Long = 0
    // references to pending tasks so can be removed if they havent been run
    private var pendingCheck: ConnectivityCheck? = null
    private var pendingSync: NetworkSyncTask? = null
    /**
     * Counts reset calls minus stop calls; the thread starts at 1 and is torn down at 0.
     */
    private val referenceCount = AtomicInteger(0)
    private val store = PreferenceStore.create(context)
    private val connected = AtomicBoolean(false)
    private val stateLock = Any()
    private val retryCount = AtomicInteger(0)
    /**
     * Last stored or loaded string, kept so the store callback can tell its own write from an
     * outside change.
     */
    private var storedTime: String = ""

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe; returns milliseconds,
     * or 0 when the header text does not parse.
     */
    @Synchronized
    private fun parseServerDate(time: String): Long {
        try {
            val parsedDate = dateFormat.parse(time)
            if (parsedDate != null) {
                return parsedDate.time
            }
        } catch (e: ParseException) {
            Logger.Writer.debug("Invalid date parsed in heartbeat header: $time : ${e.message}")
        }
        return 0
    }
    
    /**
     * Each slot holds at most one pending task; compareAndSet from null keeps a second one from
     * being posted.
     */
    private val checkRef: AtomicReference<ConnectivityCheck?> = AtomicReference(null)
    private val syncRef: AtomicReference<NetworkSyncTask?> = AtomicReference(null)
    
    /**
     * Reads the active network on the handler thread and passes the result to setEnabled, which
     * decides whether to sync or to check again; any exception ends the chain with nothing
     * rescheduled.
     */
    private inner class ConnectivityCheck: Runnable {
        override fun run() {
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = cm.activeNetworkInfo
                val isConnected = activeNetwork != null && activeNetwork.isAvailable
                setEnabled(isConnected)
            } catch (e: Exception) {
            }
        }
    }
    
    private fun scheduleInitialCheck() {
        scheduleCheck(2)
    }
    
    @Synchronized
    private fun scheduleCheck(delay: Long) {
        // Posts only when no check is pending, the time is not yet trusted and the handler exists.
        // The delay is in seconds and is raised to at least 2, so scheduleCheck(0) waits 2000 ms.
        if (checkRef.get() == null && isUntrusted() && updateHandler != null) {
            val check = ConnectivityCheck()
            if (checkRef.compareAndSet(null, check)) {
                pendingCheck = check
                var delaySucks = delay
                if (delaySucks < 2) {
                    delaySucks = 2
                }
                updateHandler!!.postDelayed(check, delaySucks * 1000)
            }
        }
    }
    
    /**
     * Tries the sampler first, then the HTTP Date header, then ServerComms. Only the last path,
     * when it returns true, reschedules a sync itself.
     */
    private inner class NetworkSyncTask : Runnable {
        override fun run() {

            // Without a connection this falls through to a fresh connectivity check with the retry
            // count reset.
            if (connected.get() && needsSync()) {
                if(sampler.requestSync(timeServer(context, "briridor.ntp.host", "BRIRIDOR_NTP_HOST", PoolId), 30000)) {
                    val bootClockTime = System.currentTimeMillis()
                    val bootGoogleTime = SystemClock.elapsedRealtime()
                    val rtt = sampler.elapsed()
                    // Traced: if time() is 1,000,000, elapsedRealtime is 50,000 and elapsed() is
                    // 20,000, the reference is 1,030,000 in wall-clock milliseconds.
                    val google = sampler.time() + bootGoogleTime - rtt
                    // Only a system clock ahead of the reference is logged; 15 minutes ahead gives
                    // minutes = 15, while a clock that is behind is not reported here.
                    if(bootClockTime - google > 10 * 60 * 1000L){
                        //system clock differs from ntp by more than 10 minutes
                        val minutes = (bootClockTime - google) / (60 * 1000L)
                        val vc = Date(bootClockTime)
                        val vg = Date(google)
                        Logger.Writer.warn("system time is out by more than 10 min: $minutes, system: $vc, internal: $vg")
                    }
                    Logger.Writer.verbose("requestComplete s: $bootClockTime n: $google r: $rtt e: $bootGoogleTime diff sn: " + (bootClockTime - google) + " diff er: " + (bootGoogleTime - rtt)  + " adjusted s: " + (bootClockTime - bootGoogleTime + rtt))
                    // Recomputes the same sum with fresh readings and stores it against elapsed(),
                    // which duration later subtracts from elapsedRealtime.
                    updateTimeLocal(System.currentTimeMillis(), sampler.time() + SystemClock.elapsedRealtime() - sampler.elapsed(), sampler.elapsed())
                } else {
                    if (fetchExternalTime(timeServer(context, "briridor.time.url", "BRIRIDOR_TIME_URL", TimeUrl))) {
                        Logger.Writer.info("Fetched clock time succesfully from alternate time server")
                    } else {
                        val complete = ServerComms.updateClockFromServer(context, this@VirtuosoClock)
                        if (complete) {
                            Logger.Writer.warn("Could not update Network time reschedule to try in 4 seconds")
                            // Clears this task's own slot first, since scheduleSyncDelayed would
                            // otherwise find it occupied and post nothing.
                            syncRef.compareAndSet(this, null)
                            scheduleSyncDelayed(4)
                        }
                    }
                }
            } else {
                Logger.Writer.warn("Not connected or sync not needed")
                if(!connected.get()) {
                    Logger.Writer.debug("Not connected scheduling connection check")
                    retryCount.set(0)
                    scheduleCheck(5)
                }
            }
            // This clears the slot only if it still holds this task, so a
            // newer one registered meanwhile stays.
            syncRef.compareAndSet(this, null)
        }
    }

    private val sampler = SyncClient()

    private fun scheduleSync() {
        scheduleSyncDelayed(1)
    }

    @Synchronized
    private fun scheduleSyncDelayed(delay: Long) {
        // A slot posted over 120 seconds ago counts as abandoned and is dropped, so a new task can
        // be posted.
        if (syncRef.get() != null && isStale()) {
            Logger.Writer.debug("time sync stale - reseting")
            syncRef.set(null)
        }
        if (syncRef.get() == null && updateHandler != null) {
            val sync = NetworkSyncTask()
            // compareAndSet keeps two callers from both posting a task; the delay is in seconds.
            if (syncRef.compareAndSet(null, sync)) {
                pendingSync = sync
                updateHandler!!.postDelayed(sync, delay * 1000)
                lastSyncElapsed = SystemClock.elapsedRealtime()
            }
        }
    }

    
    /**
     * The parameter names are positional: c is the system time, n the network time, r the elapsed
     * time at network sync, s the server time, sr the elapsed time at server sync and ss the
     * server base. They are written in the order c:n:r:s:sr:ss with the hash appended, which gives
     * the seven fields that init and resyncCallback expect.
     */
    private fun storeValues(c: Long, n: Long, r: Long, ss: Long, s: Long, sr: Long) {
        Logger.Writer.debug("Storing s:$c n:$n r:$r svrs:$ss svr:$s sref::$sr ")
        val time = "$c:$n:$r:$s:$sr:$ss"
        val timeHash = time + ":" + hashString(time)
        storedTime = timeHash

        store.put(TimeKey, timeHash)
    }
    
    private fun toSeconds(time: Long): Long {
        return time / 1000
    }

    /**
     * Writes all six readings under stateLock. When doStore is true it clears forceUpdate and
     * saves on an IO coroutine, so the save can finish after this method returns.
     */
    private fun updateValues(c: Long, n: Long, r: Long, ss: Long, s: Long, sr: Long, doStore: Boolean) {
        synchronized(stateLock) {
            if (doStore) {
                forceUpdate = false
            }
            elapsedAtNetworkSync = r
            networkTime = n
            systemTime = c
            serverTime = s
            elapsedAtServerSync = sr
            serverSyncBase = ss
        }

        if (doStore) {
            CoroutineScope(Dispatchers.IO).launch {
                storeValues(c, n, r, ss, s, sr)
            }
        }
    }

    fun reloadIfNeeded(): VirtuosoClock {
        // A stale pending slot is cleared and a sync is rescheduled at once, without waiting for
        // the next scheduleSyncDelayed call.
        if (syncRef.get() != null && isStale()) { //if the time is stale allow to retry immediately
            Logger.Writer.debug("time sync stale - reseting in reload")
            syncRef.set(null)
            scheduleSync()
        }
        if (networkTime <= 0 || serverTime <= 0) {
            // When called on the main thread, init only launches itself on IO, so the checks below
            // may still see the fields as they were before the load.
            init()
            if (networkTime <= 0 && serverTime <= 0) {
                Logger.Writer.debug("reloadIfNeeded untrusted after init. Try to force immediate sync.")
                scheduleSyncDelayed(0)
            } else if (networkTime <= 0) {
                retryCount.set(0)
                scheduleCheck(4)
            }
        }
        return this
    }

    /**
     * With sent = T, latency = T + L, clientResponse = D and received = R, this gives server = D +
     * L/2 + now. For example T = 1000, L = 200, D = 5000 and now = R + 10 give R + 5110, so the
     * stored network time is 5110: the header time plus half the latency.
     */
    fun applyRoundTrip(sent: Long, latency: Long, received: Long, clientResponse: Long) {
        val systemTime = System.currentTimeMillis()
        val rtt = SystemClock.elapsedRealtime()
        val server = latency + (clientResponse - sent + (clientResponse - latency)) / 2 + rtt
        updateTimeLocal(systemTime, server - received, received)
    }

    /**
     * True on a forced update, any missing reading, either clock moving backwards, or more than
     * TrustDelay (5 minutes) of elapsed time since the network sync.
     */
    fun isUntrusted(): Boolean {
        val systemTime = System.currentTimeMillis()
        val backupSystemTime = this.systemTime
        val backupNetworkTime = this.networkTime
        val elapsed = SystemClock.elapsedRealtime()
        val backupElapsed = this.elapsedAtNetworkSync
        synchronized (stateLock) {
            return forceUpdate ||
                    backupNetworkTime == 0L ||
                    backupSystemTime == 0L ||
                    backupElapsed == 0L ||
                    elapsed < backupElapsed ||
                    systemTime < backupSystemTime ||
                    elapsed - backupElapsed > TrustDelay
        }
    }
    
    /**
     * Like isUntrusted but with no five-minute rule: a sync is needed only when a value is
     * missing, forced, went backwards, or is over a day old by either clock.
     */
    fun needsSync(): Boolean {
        synchronized(stateLock) {
            val systemTime = System.currentTimeMillis()
            val backupSystemTime = this.systemTime
            val elapsed = SystemClock.elapsedRealtime()
            val backupElapsed = this.elapsedAtNetworkSync
            val backupNetworkTime = this.networkTime
            return forceUpdate || backupNetworkTime == 0L || backupSystemTime == 0L
                    || backupElapsed == 0L || systemTime < backupSystemTime
                    || systemTime - backupSystemTime > DayInMillis || elapsed < backupElapsed
                    || elapsed - backupElapsed > DayInMillis
        }
    }

    /**
     * True once more than 120 seconds of elapsed time have passed since the last sync task was
     * posted.
     */
    fun isStale(): Boolean {
        return SystemClock.elapsedRealtime() - lastSyncElapsed > 120000
    }

    /**
     * Replaces the network reading and keeps the current server reading; the result is stored and
     * clears forceUpdate.
     */
    fun updateTimeLocal(systemTime: Long, networkTime: Long, elapsed: Long) {
        updateTimeAll(systemTime, networkTime, elapsed, serverSyncBase, serverTime, elapsedAtServerSync)
    }

    /**
     * Replaces the server reading and keeps the current network reading.
     */
    fun updateTimeRemote(start: Long, server: Long, received: Long) {
        updateTimeAll(this.systemTime, this.networkTime, this.elapsedAtNetworkSync, start, server, received)
    }

    fun updateTimeAll(
            systemTime: Long,
            networkTime: Long,
            elapsed: Long,
            slocalTime: Long,
            sServerTime: Long,
            sReceived: Long
    ) {
        updateValues(systemTime, networkTime, elapsed, slocalTime, sServerTime, sReceived, true)
    }

    @Synchronized
    override fun reset() {
        Logger.Writer.debug("Resuming clock")
        // Only the first of several nested resets builds the thread; the later ones only bump the
        // count.
        if (referenceCount.incrementAndGet() == 1) {
            updateThread = HandlerThread("VirtuosoClockUpdates")
            try {
                updateThread!!.start()
            } catch (e: IllegalStateException) {
                Logger.Writer.warn("Failed to start message handler in clock. Background retries will not occur")
            }

            // This reads the looper even when start threw, so no handler is made for a thread that
            // did not start.
            updateHandler = Handler(updateThread!!.looper)
            scheduleInitialCheck()
            // From here on, outside writes to the time key are compared by resyncCallback.
            store.addLoadedCallback(resyncCallback)
        }
    }

    /**
     * Also reached from ConnectivityCheck. It frees the check slot only if it still holds the task
     * last posted, then syncs when connected and due.
     */
    override fun setEnabled(isConnected: Boolean) {
        connected.set(isConnected)
        checkRef.compareAndSet(pendingCheck, null)
        if (isConnected) {
            retryCount.set(0)
        }
        if (isConnected && needsSync()) {
            scheduleSync()
        } else if (retryCount.incrementAndGet() < 4) { // limit the number of connectivity retries
            scheduleCheck(5)
        }
    }
    
    @Synchronized
    override fun stop() {
        Logger.Writer.debug("Pausing clock")
        val ref = referenceCount.decrementAndGet()
        // Extra stops are logged and the count is put back to 0. A count of exactly 0 still tears
        // the thread down below.
        if (ref < 0) {
            Logger.Writer.error("Clock reference count out of sync at value $ref")
            referenceCount.compareAndSet(ref, 0)
        }
        if (ref == 0) {
            updateHandler!!.removeCallbacksAndMessages(null)
            updateHandler = null
            updateThread!!.quit()
            store.removeLoadedCallback(resyncCallback)
        }
    }

    /**
     * Rebases the saved wall-clock fields to now while keeping the elapsed-time references. The
     * forced flag stays set because doStore is false.
     */
    override fun pause() {
        Logger.Writer.debug("timeChanged")
        synchronized(stateLock) {
            if (networkTime > 0 || serverTime > 0) {
                Logger.Writer.debug("timeChanged - storing new system time")
                forceUpdate = true
                updateValues(
                        System.currentTimeMillis(),
                        networkTime,
                        elapsedAtNetworkSync,
                        System.currentTimeMillis(),
                        serverTime,
                        elapsedAtServerSync,
                        false
                )
            }
        }
    }

    /**
     * Reading this property forces a reload before returning the clock.
     */
    override val parent: PushSessionState
        get() {
            forceReload()
            return this
        }

    /**
     * Fires after the store loads values. Stored fields 1, 2, 4 and 5 are compared, and
     * differences beyond 3000 ms trigger a forced reload.
     */
    private val resyncCallback: () -> Unit =
            {
                val scomp = store.getValue(TimeKey)
                var force = false
                if (scomp != null && !scomp.isNullOrBlank()) {
                    if (scomp != storedTime) {
                        val currentSplit = storedTime.split(":")
                        val loadedSplit = scomp.split(":")
                        if (currentSplit.size == 7 && loadedSplit.size == 7) {
                            val vse = abs(currentSplit[1].toLong() - loadedSplit[1].toLong()) // network time
                            val vsr = abs(currentSplit[2].toLong() - loadedSplit[2].toLong()) // elapsed time at network sync
                            val sve = abs(currentSplit[4].toLong() - loadedSplit[4].toLong()) // elapsed time at server sync
                            val svr = abs(currentSplit[5].toLong() - loadedSplit[5].toLong()) // system time at server sync
                            // Compares how far the two fields moved. For example, network time
                            // moving 10,000 ms with an unchanged reference gives deltaSys =
                            // 10,000, which is over 3000, so a reload is forced; a 9,000 ms move
                            // in both gives 1,000, so no reload.
                            val deltaSys = vse - vsr
                            val deltaSvr = sve - svr
                            if (abs(deltaSys) > 3000 || abs(deltaSvr) > 3000) {
                                force = true
                            }
                        } else {
                            force = true
                            Logger.Writer.debug("cannot compare values on registry update")
                        }
                        if (force) {
                            Logger.Writer.debug("Force reload. Comparison: $scomp  last: $storedTime")
                            CoroutineScope(Dispatchers.IO).launch {
                                forceReload()
                            }
                        }
                    }
                }
            }

    /**
     * Reading this property reloads the stored values only if a reading is missing or the pending
     * sync is stale.
     */
    override val next: PushSessionState
        get() {
            reloadIfNeeded()
            return this
        }

    /**
     * The current time in milliseconds. For example, networkTime = 1,000,000 synced at elapsed
     * 40,000 and read at elapsed 46,000 gives 1,006,000; the system clock is used only when
     * neither reading exists.
     */
    override val duration: Long
        get() {
            synchronized(stateLock) {
                if (networkTime > 0) {
                    return networkTime + SystemClock.elapsedRealtime() - elapsedAtNetworkSync
                }
                if (serverTime > 0) { // fallback to apply most recent server offset if no network time
                    Logger.Writer.debug("Using server time")
                    return serverTime + SystemClock.elapsedRealtime() - elapsedAtServerSync
                }
            }
            Logger.Writer.debug("Using System time")
            return System.currentTimeMillis()
        }

    /**
     * Whole seconds of duration; integer division drops the remainder, so 1,006,999 becomes 1006.
     */
    override val offset: Long
        get() = toSeconds(duration)

    override val templateUrl: String
        get() = timeServer(context, "briridor.time.url", "BRIRIDOR_TIME_URL", TimeUrl)

    override val isActive: Boolean
        get() {
            // A network reading is trusted even while forced; a server reading is trusted only
            // when no forced update is pending.
            val trusted = networkTime > 0 || (serverTime > 0 && (!forceUpdate))
            if(!trusted) {
                Logger.Writer.warn("Untrusted: network: $networkTime server: $serverTime force: $forceUpdate")
            }
            if (networkTime <= 0) {
                scheduleCheck(5)
            }
            return trusted
        }

    /**
     * Uses the same formula as applyRoundTrip but stores the result as the server reading, with
     * the current wall clock as its base.
     */
    override fun setWindow(sent: Long, latency: Long, received: Long, clientResponse: Long) {
        val systemTime = System.currentTimeMillis()
        val rtt = SystemClock.elapsedRealtime()
        val server = latency + (clientResponse - sent + (clientResponse - latency)) / 2 + rtt
        updateTimeRemote(systemTime, server - received, received)
    }

    /**
     * The forced flag makes isUntrusted and needsSync report true until the next stored update.
     */
    fun forceReload(): VirtuosoClock {
        forceUpdate = true
        reloadIfNeeded()
        return this
    }

    fun fetchExternalTime(urlString: String?): Boolean {
        var clockTime: Long = 0
        var received: Long = 0
        var latency: Long = 0
        var response: Response? = null
        try {
            // Both the connect and read timeouts are 20 seconds.
            val TIMEOUT: Long = 20 * 1000
            val helper = NetworkConfig
            val builder: OkHttpClient.Builder = OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .sslSocketFactory(helper.socketFactory!!, helper.trustManager!!)
            helper.applyProxy(builder)
            helper.applyTlsCompat(builder)
            val client = builder.build()
            val requestBuilder: Request.Builder = Request.Builder()
            val api1 = urlString
            requestBuilder.url(api1.toString())
                    .head()
            val request: Request = requestBuilder.build()
            clockTime = System.currentTimeMillis()
            val startClock = SystemClock.elapsedRealtime()
            response = client.newCall(request).execute()
            received = SystemClock.elapsedRealtime()
            latency = received - startClock
            val responseState: Int = response.code
            // A non-200 response is only logged; its Date header is still used below.
            if (responseState != 200) {
                Logger.Writer.warn("Alternative time FAILURE: " + responseState)
            }
        } catch (e: Exception) {
            Logger.Writer.debug("Could not complete heartbeat api request: ${e.message}")
        }
        // Returns true only when a Date header parses to a positive time. A failed request leaves
        // response null and returns false.
        if (response != null) {
            val dates: String? = response.header("date")
            if (dates != null) {
                val toReturn = parseServerDate(dates)
                if (toReturn > 0) {
                    Logger.Writer.debug("Updating virtuoso clock from external server time")
                    // The header's time is treated as the moment the request was answered, and
                    // applyRoundTrip adds half the measured latency to it.
                    applyRoundTrip(clockTime, clockTime + latency, received, toReturn)
                    response.close()
                    return true
                }
            }
            if (response.body != null) {
                response.close()
            }
        }
        return false
    }

    /**
     * Base64-encodes the input, hashes that with SHA-256 and prints the digest in hex without
     * leading zeros; init checks stored strings with the same function. Returns "0" when SHA-256
     * is unavailable.
     */
    private fun hashString(input: String): String  {
        try {
            val auth: String = Base64.encodeToString(input.toByteArray(), Base64.NO_WRAP)
            val digest = MessageDigest.getInstance("SHA-256")
            digest.reset()
            val digestBytes = digest.digest(auth.toByteArray())
            val bigInt = BigInteger( 1, digestBytes)
            return bigInt.toString(16)
        } catch (e: NoSuchAlgorithmException) {
            Logger.Writer.error("Caught NoSuchAlgorithmException during ids validation")
        }
        return "0"
    }

    @Synchronized
    private fun init() {
        // Reading preferences on the main thread is avoided by relaunching the load on an IO
        // coroutine.
        val mainThread = Looper.getMainLooper().thread == Thread.currentThread()
        if (mainThread) { // rerun off the main thread
            CoroutineScope(Dispatchers.IO).launch {
                init()
            }
        } else {
            storedTime = store.getValue(TimeKey) ?: ""
            if (!TextUtils.isEmpty(storedTime)) {
                val split = storedTime.split(":")
                // Accepts three layouts: 4 fields (c:n:r:hash, with no server reading), 6 fields
                // (the server base defaults to c) and the full 7 written by storeValues.
                if(split.size != 4 && split.size != 6 && split.size != 7) {
                    Logger.Writer.warn("cannot set time insufficient values " + split.size)
                } else {
                    try {
                        // The hash covers everything before the last colon, so any edited field
                        // makes the check fail and nothing is loaded.
                        val dropHash = storedTime.substring(0, storedTime.lastIndexOf(":"))
                        if (hashString(dropHash) == split[split.size - 1]) {
                            var c = split[0].toLong()
                            var n = split[1].toLong()
                            var r = split[2].toLong()
                            var svr = 0L
                            var svrRef = 0L
                            var svrBase = 0L
                            if (split.size == 7) {
                                svr = split[3].toLong()
                                svrRef = split[4].toLong()
                                svrBase = split[5].toLong()
                            } else if (split.size == 6) {
                                svr = split[3].toLong()
                                svrRef = split[4].toLong()
                                svrBase = c
                            }
                            var currentReference = SystemClock.elapsedRealtime()
                            val current = System.currentTimeMillis()
                            // A wall clock behind the saved system time means the clock was moved
                            // back, so no values are loaded and only the forced flag is set.
                            if (current < c) {
                                Logger.Writer.error("Invalid system time {system:$c,now:$current}")
                                if (current < n) {
                                    Logger.Writer.error("Invalid now time {network:$n,now:$current}")
                                }
                                if (current < svr) {
                                    Logger.Writer.error("Invalid now time {server:$svr,now:$current}")
                                }
                                Logger.Writer.error("Not init")
                                forceUpdate = true
                            } else {
                                // elapsedRealtime restarts at boot, so a reference larger than now
                                // means a reboot. The reading is shifted by wall-clock time: with
                                // c = 1,000,000, n = 1,000,500 and now = 1,060,000, n becomes
                                // 1,060,500 with reference r = now.
                                if (currentReference < r) {
                                    Logger.Writer.debug("Adjusting Time on Reboot.")
                                    forceUpdate = true
                                    r = currentReference
                                    n = n + current - c
                                    c = current
                                }
                                // The same reboot shift applies to the server reading, measured
                                // from its own wall-clock base.
                                if (svr > 0 && currentReference < svrRef) {
                                    Logger.Writer.debug("Adjusting Server Time on Reboot.")
                                    forceUpdate = true
                                    svrRef = currentReference
                                    svr = svr + current - svrBase
                                    svrBase = current
                                }
                                // The loaded values are not written back, so any forced flag set
                                // above stays on.
                                updateValues(c, n, r, svrBase, svr, svrRef, false)
                            }
                        } else {
                            Logger.Writer.error("Invalid Signature - cannot trust")
                        }
                    } catch (e: NumberFormatException) {
                        Logger.Writer.error("cannot init time NumberFormatException:  $storedTime")
                    }
                }
            }
        }
    }

    init {
        // The load runs after all field initializers; the check posted here takes effect only once
        // reset has created the handler.
        init()
        scheduleInitialCheck()
    }

    companion object {
        private const val PoolId = "pool.ntp.org"
        private const val TimeUrl = "https://www.google.com"
        private const val TimeKey = "stime"
        /**
         * Five minutes in milliseconds; used by isUntrusted to expire network readings.
         */
        const val TrustDelay = 5 * 60 * 1000L
        private const val DayInMillis = 86400000L
        /**
         * Matches HTTP Date headers and uses the US locale so the English day and month names
         * parse on any device.
         */
        private val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)

        /**
         * The address of a time server: the system property [property] when set (runs and tests point the clock at
         * local stand-ins this way), else the application meta-data [key], else [default].
         */
        private fun timeServer(context: Context, property: String, key: String, default: String): String {
            // A blank property is ignored and falls through to the metadata lookup.
            System.getProperty(property)?.takeIf { it.isNotBlank() }?.let { return it }
            return try {
                context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                        .metaData?.getString(key)?.takeIf { it.isNotBlank() } ?: default
            } catch (e: PackageManager.NameNotFoundException) {
                default
            }
        }
    }
}
