/*
 * Gathers process-wide network and SDK helpers in static state. That state covers a lazily found
 * system proxy and default TLS trust manager, plus stored DRM settings, a license factory, a host
 * name and client settings. It also offers HMAC-SHA256 signing, server date parsing, connectivity
 * checks, explicit broadcasts and process detection. Connections from openConnection and OkHttp
 * builders from applyProxy share one proxy decision, made on first use. SecureConnector adds the
 * default socket factory to HTTPS connections, and reading that factory the first time runs
 * initTrustManagers. Broadcasts resolve this app's receivers once per intent filter hash, then
 * send one explicit intent per receiver, tagged with the stored user id.
 */
package app.clock

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import app.drm.DrmStatus
import app.drm.ResIds
import app.download.model.LicenseManagerFactory
import app.storage.CacheManager
import app.storage.PreferenceStore
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import org.apache.commons.codec.binary.Hex
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.URL
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import java.nio.charset.Charset

/**
 * Network configuration for DRM properties, OkHttp clients and proxies,
 * plus helpers for broadcast delivery, connectivity and process information.
 */
class NetworkConfig {

    companion object {

        /**
         * Cached only once a non-blank value is read; while null, the manifest meta-data is read
         * again on each call.
         */
        private var clientPackage: String? = null
        /**
         * 0 until resolveProxy has run once, then 1; a null proxy with state 1 means no proxy is
         * used, not that it was never looked up.
         */
        private var proxyState: Int = 0
        private var proxy: Proxy? = null
        /**
         * Read through a getter that runs initTrustManagers while the field is null, so the first
         * read fills both this and trustManager; only initTrustManagers sets it.
         */
        @Volatile
        var socketFactory: SSLSocketFactory? = null
            get() {
                if (field == null) {
                    initTrustManagers()
                }
                return field
            }
            private set
        /**
         * Its getter tests socketFactory, not this field, because initTrustManagers assigns
         * trustManager first and socketFactory last, so a non-null socketFactory means both are
         * set.
         */
        var trustManager: X509TrustManager? = null
            get() {
                if (socketFactory == null) {
                    initTrustManagers()
                }
                return field
            }
            private set
        private var hostName: String? = null
        /**
         * Null until updateNetworkSettings is called; readers go through
         * getNetworkSettingsOrDefault.
         */
        private var networkSettings: DrmConfig? = null
        private var dataFactory: LicenseManagerFactory? = null
        var clientSettings: ClientSettings? = null
            private set

        /**
         * The companion itself, for callers that reach these helpers through one name.
         */
        val helper: Companion
            get() = this

        /**
         * The SDK authority of the client app: its "com.briridor.virtuososdk.client.pckg"
         * meta-data, also the prefix of the SDK's broadcast actions.
         */
        fun getAuthority(ctx: Context): String = getClientPackage(ctx)

        @JvmStatic
        fun updateClientSettings(settings: ClientSettings) {
            clientSettings = settings
        }

        fun getClientPackage(ctx: Context): String {
            // Returns the cached value or reads the manifest meta-data; a blank result is returned
            // but not cached, so it is read again next time.
            return clientPackage ?: readClientPackage(ctx)
        }

        @JvmStatic
        fun updateNetworkSettings(settings: DrmConfig) {
            networkSettings = settings
        }

        @JvmStatic
        fun getNetworkSettingsOrDefault(): DrmConfig = networkSettings ?: EmptySettings()

        @JvmStatic
        @Throws(IOException::class)
        fun openConnection(url: URL): HttpURLConnection {
            // Uses the same one-time proxy decision as applyProxy; with no proxy the connection is
            // opened with the URL handler's default routing.
            val proxy = resolveProxy()
            return if (proxy != null) {
                url.openConnection(proxy) as HttpURLConnection
            } else {
                url.openConnection() as HttpURLConnection
            }
        }

        @JvmStatic
        fun updateFactory(factory: LicenseManagerFactory) {
            dataFactory = factory
        }

        @JvmStatic
        fun getFactory() = dataFactory

        @JvmStatic
        fun fetchHostName() = hostName

        @JvmStatic
        fun updateHostName(s: String?) {
            hostName = s
        }

        /**
         * DrmStatus.verbose also decides whether resolveProxy looks for a proxy and which resource
         * clientVersion reads.
         */
        @JvmStatic
        fun isDebug() = DrmStatus.verbose

        @JvmStatic
        fun applyProxy(builder: OkHttpClient.Builder) {
            val proxy = resolveProxy()
            // The builder is left unchanged when no proxy was found, so OkHttp keeps its own proxy
            // selection.
            if (proxy != null) {
                builder.proxy(proxy)
            }
        }

        @JvmStatic
        fun applyDrmProperties(mediaDrm: MediaDrm) {
            // setPropertyString is called only on API 18 and later; each header entry becomes one
            // DRM property, and an empty map sets nothing.
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                getNetworkSettingsOrDefault().headers.takeIf { it.isNotEmpty() }?.let { props ->
                    props.forEach { (k, v) -> mediaDrm.setPropertyString(k, v) }
                }
            }
        }

        fun clientVersion(ctx: Context): String {
            // Debug mode reads the first resource, otherwise the second.
            return if (isDebug()) {
                ctx.getString(ResIds.firstResId)
            } else {
                ctx.getString(ResIds.secondResId)
            }
        }

        fun applyTlsCompat(client: OkHttpClient.Builder): OkHttpClient.Builder {
            val sdk = android.os.Build.VERSION.SDK_INT
            // The range is inclusive: API 19, for example, prefers a TLS 1.2-only modern spec,
            // then falls back to the compatible TLS spec and cleartext, while API 22 and later
            // keep OkHttp's defaults.
            if (sdk in 16..21) {
                try {
                    val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .build()
                    val list = ArrayList<ConnectionSpec>()
                    list.add(spec)
                    list.add(ConnectionSpec.COMPATIBLE_TLS)
                    list.add(ConnectionSpec.CLEARTEXT)
                    client.connectionSpecs(list)
                } catch (ack: Exception) {
                    // A failure is logged and the builder is returned as it was, so callers still
                    // get a builder they can use.
                    Logger.error("OkHttpTLSCompat", "Error while setting TLS 1.2", ack)
                }
            }
            return client
        }

        @Throws(NoSuchAlgorithmException::class, UnsupportedEncodingException::class, InvalidKeyException::class)
        fun hmacSha256(key: String, data: String): String {
            val sha256_HMAC = Mac.getInstance("HmacSHA256")
            val keyBytes = key.toByteArray(Charset.forName("UTF-8"))
            val secret_key = SecretKeySpec(keyBytes, "HmacSHA256")
            sha256_HMAC.init(secret_key)

            val dataBytes = data.toByteArray(Charset.forName("UTF-8"))
            // The 32-byte MAC is returned as 64 lowercase hex characters.
            return String(Hex.encodeHex(sha256_HMAC.doFinal(dataBytes)))
        }

        @Throws(NoSuchAlgorithmException::class, UnsupportedEncodingException::class, InvalidKeyException::class)
        fun hmacSha256Parts(key: String, dataParts: List<String>): String {
            val sha256_HMAC = Mac.getInstance("HmacSHA256")
            val keyBytes = key.toByteArray(Charset.forName("UTF-8"))

            val secret_key = SecretKeySpec(keyBytes, "HmacSHA256")
            sha256_HMAC.init(secret_key)

            // Parts are fed in list order with no separator between them; an empty list gives the
            // MAC of no data.
            dataParts.forEach { s ->
                if (s.length < 1000) {
                    val dataBytes = s.toByteArray(Charset.forName("UTF-8"))
                    sha256_HMAC.update(dataBytes)
                } else {
                    // Long parts are fed to the MAC in chunks of at most 1000 characters
                    val len = s.length
                    val increment = 1000
                    // Example: a 2500-character part is fed as characters 0 to 1000, 1000 to 2000
                    // and 2000 to 2500, the min keeping the last end at len.
                    for (i in 0 until len step increment) {
                        val s2 = s.substring(i, i + Math.min(len - i, increment))
                        val dataBytes = s2.toByteArray(Charset.forName("UTF-8"))
                        sha256_HMAC.update(dataBytes)
                    }
                }
            }
            // Same 64-character lowercase hex form as hmacSha256.
            return String(Hex.encodeHex(sha256_HMAC.doFinal()))
        }

        // The system proxy is looked up once, and only in debug builds
        private fun resolveProxy(): Proxy? {
            if (proxyState == 0) {
                if (isDebug()) {
                    // Only the first proxy the default selector returns for a fixed HTTP address
                    // is kept; an empty list or NO_PROXY leaves proxy null.
                    val selector = ProxySelector.getDefault()
                    if (selector != null) {
                        val proxyList = selector.select(
                                URI.create("http://www.somesite.com"))
                        if (proxyList.size > 0 && proxyList[0] != Proxy.NO_PROXY) {
                            proxy = proxyList[0]
                        }
                    }
                }
                // Set whether or not a proxy was found, so the selector is not asked again and
                // later changes of debug mode have no effect on it.
                proxyState = 1
            }
            return proxy
        }

        private fun readClientPackage(ctx: Context): String {
            var value = ""
            try {
                val ai = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                val bundle = ai.metaData
                if (bundle != null) {
                    value = bundle.getString("com.briridor.virtuososdk.client.pckg") ?: ""
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // A missing package is only printed; the method then returns an empty string.
                e.printStackTrace()
            }
            if (value.isNotBlank()) {
                clientPackage = value
            }
            return value
        }

        @Synchronized
        fun parseServerDate(timestamp: String): Long {
            var lDate: Long = 0
            try {
                // A new formatter is made on each call, in the US locale so English day and month
                // names in the HTTP date form are parsed.
                val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
                lDate = format.parse(timestamp)?.time ?: 0
            } catch (e: ParseException) {
                // Unparsable input is logged and 0 is returned.
                Logger.log("Invalid date parsed in heartbeat header: " + timestamp + " : " + e.message)
            }
            return lDate
        }

        @Synchronized
        fun initTrustManagers() {
            // This is set after the trust manager lookup. Both getters use a non-null
            // socketFactory as the sign that this has already run.
            val defaultFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
            try {
                val factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                factory.init(null as KeyStore?)
                val trustManagers = factory.trustManagers
                // Exactly one X509TrustManager is accepted; any other set throws
                // IllegalStateException, which is not a GeneralSecurityException and so passes
                // through unwrapped.
                if (trustManagers.size != 1 || trustManagers[0]
                                !is X509TrustManager) {
                    throw IllegalStateException(
                            "Unexpected default trust managers:" + Arrays.toString(trustManagers))
                }
                trustManager = trustManagers[0] as X509TrustManager
                socketFactory = defaultFactory
            } catch (e: GeneralSecurityException) {
                // A missing TLS algorithm or factory failure is rethrown as an AssertionError.
                throw AssertionError("No System TLS", e)
            }
        }

        /**
         * Fallback when no DrmConfig was stored; it carries no headers, so applyDrmProperties sets
         * nothing.
         */
        private class EmptySettings : DrmConfig {
            override fun getTimeout(): Int = -1

            override fun getHeaders(): Map<String, String> = emptyMap()

            override fun isEnabled(): Boolean = false

        }
    }

    object SecureConnector {
        @JvmStatic
        @Throws(IOException::class)
        fun openConnection(url: URL): HttpURLConnection {
            val connection = NetworkConfig.openConnection(url)
            // Plain HTTP connections are returned unchanged; reading socketFactory here runs
            // initTrustManagers on first use.
            if (connection is HttpsURLConnection) {
                connection.sslSocketFactory = NetworkConfig.socketFactory
            }
            return connection
        }
    }

    object NetworkStatus {

        fun isMobileNetwork(ctx: Context): Boolean {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network counts as not mobile.
            val info = cm.activeNetworkInfo ?: return false
            return info.type == ConnectivityManager.TYPE_MOBILE
        }

        fun isNetworkAvailable(ctx: Context): Boolean {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network counts as unavailable; a network still connecting counts as
            // available.
            val info = cm.activeNetworkInfo ?: return false
            return info.isConnectedOrConnecting
        }
    }

    object BroadcastSender {
        @JvmField val instance: BroadcastSender = this

        fun sendPackageBroadcast(ctx: Context, aAction: String, extras: Bundle?, vararg receiverList: Class<out BroadcastReceiver>?) {
            var action = aAction
            var bundle = extras
            // The stored user id acts as the authority: it prefixes the action and is put into the
            // extras.
            val authority = PreferenceStore.factory.create(ctx).getUserId()
            val authorityPrefix = "$authority."

            // Example: user id "u1" with action "PLAY" gives "u1.PLAY"; "u1.PLAY" is kept as is,
            // and an empty action stays empty.
            if (!TextUtils.isEmpty(action) && !action.startsWith(authorityPrefix)) {
                action = authorityPrefix + action
            }
            // One intent per receiver class, each aimed at that class in ctx's package; a null
            // entry throws at cls!!.
            for (cls in receiverList) {
                val intent = Intent(action)
                intent.setComponent(ComponentName(ctx, cls!!))
                // The same Bundle, the caller's or one made on the first pass, is reused for every
                // intent, so the caller's extras also gain the authority key.
                if (bundle == null) {
                    bundle = Bundle()
                }
                bundle.putString("com.briridor.virtuososdk.client.pckg", authority)
                intent.putExtras(bundle)
                ctx.sendBroadcast(intent)
            }
        }

        @JvmStatic
        fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
            // Registers on the application context held by CacheManager, which must already be set
            // up.
            CacheManager.requireInstance().appContext.registerReceiver(receiver, filter)
        }

        @JvmStatic
        fun unregisterReceiver(receiver: BroadcastReceiver) {
            // Android throws IllegalArgumentException when the receiver is not registered; that
            // case is ignored.
            try {
                CacheManager.requireInstance().appContext.unregisterReceiver(receiver)
            } catch (ignore: IllegalArgumentException) {
            }
        }

        @JvmStatic
        fun sendBroadcast(action: String, extras: Bundle?, vararg receiverList: Class<out BroadcastReceiver>) {
            sendWithType(action, extras, null, *receiverList)
        }

        @JvmStatic
        fun broadcastAction(action: String, vararg receiverList: Class<out BroadcastReceiver>) {
            sendBroadcast(action, null, *receiverList)
        }

        @JvmStatic
        fun sendBroadcastTo(action: String, extras: Bundle?, ctx: Context?, vararg receiverList: Class<out BroadcastReceiver>) {
            sendBroadcast(action, extras, null, ctx, *receiverList)
        }

        fun sendBroadcast(action: String, extras: Bundle?, type: String?, ctx: Context?,
                          vararg receiverList: Class<out BroadcastReceiver>) {
            // A null context falls back to the application context from CacheManager.
            val context = ctx ?: CacheManager.requireInstance().appContext
            val intent = Intent()
            intent.action = action
            if (extras != null) {
                intent.putExtras(extras)
            }
            if (type != null) {
                intent.type = type
            }
            // The filter hash covers action and type but not extras, so sends differing only in
            // extras share one cache entry.
            val intentHashCode = intent.filterHashCode()
            // A copy of the set held in receiverCache is used, so the cached set is never changed.
            val componentNames: MutableSet<ComponentName> = HashSet(receiverCache.get(intentHashCode) ?:
                    getComponentNames(intentHashCode, intent, context))

            // Explicit receivers are added to this copy only, so they do not stay in the cache
            // or reach later sends with an equal filter hash.
            for (receiverClass in receiverList) {
                val componentName = ComponentName(context, receiverClass)
                componentNames.add(componentName)
            }
            // Nothing is sent when neither the cache nor receiverList yields a receiver.
            if (componentNames.isEmpty()) {
                Logger.log("Could not send broadcast for action: $action - no receivers found")
            } else {
                // The authority extra goes on the template intent once, and each send copies it
                // with its own component, so every receiver gets the same extras.
                intent.putExtra("virtuoso.intent.extra.AUTHORITY",
                        PreferenceStore.factory.create(context).getUserId())
                for (componentName in componentNames) {
                    context.sendBroadcast(Intent(intent).setComponent(componentName))
                }
            }
        }

        fun sendWithType(action: String, extras: Bundle?, type: String?, vararg receiverList: Class<out BroadcastReceiver>) {
            sendBroadcast(action, extras, type, null, *receiverList)
        }

        // Receivers of this app's package matching the intent, cached by the intent's filter hash
        private fun getComponentNames(intentHashCode: Int, intent: Intent, ctx: Context): MutableSet<ComponentName> {
            val packageName = ctx.packageName
            // The check is repeated under the lock because sendBroadcast reads the cache without
            // it, so two callers that miss at once query the package manager only once.
            synchronized(lock) {
                if (receiverCache.containsKey(intentHashCode)) {
                    return receiverCache[intentHashCode]!!
                } else {
                    val names = HashSet<ComponentName>()
                    val resolved = ctx.packageManager
                            .queryBroadcastReceivers(intent, 0)
                    for (info in resolved) {
                        val receivingPackage = info.activityInfo.applicationInfo.packageName
                        // Receivers from other packages are dropped; an empty set is cached too,
                        // so the query is not repeated for that hash.
                        if (receivingPackage == packageName) {
                            val activityInfo = info.activityInfo
                            names.add(ComponentName(activityInfo.applicationInfo.packageName,
                                    activityInfo.name))
                        }
                    }
                    receiverCache.putIfAbsent(intentHashCode, names)
                    return names
                }
            }
        }

        /**
         * Keys are intent filter hashes; entries are never removed.
         */
        private val receiverCache = ConcurrentHashMap<Int, MutableSet<ComponentName>>()
        private val lock = Any()

    }

    object ProcessInfo {

        enum class ProcessType {
            UNKNOWN,
            MAIN_PROCESS,
            REMOTE_PROCESS
        }

        @JvmStatic
        fun getMainProcessName(context: Context): String {
            // The empty string means not yet known; it is replaced on the first successful lookup.
            var pName = mainProcessName.get()
            if (TextUtils.isEmpty(pName)) {
                try {
                    val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    pName = ai.processName
                    // compareAndSet keeps whichever name was stored first when threads race.
                    mainProcessName.compareAndSet("", pName)
                    return pName
                } catch (e: PackageManager.NameNotFoundException) {
                    if (Logger.isLoggable(2)) {
                        Logger.verbose("This exception was handled gracefully.  It is logged here for tracking purposes.\n "
                                + e.message)
                    }
                }
            }
            return pName
        }

        @JvmStatic
        fun getProcessType(context: Context): ProcessType {
            return try {
                // If the main name lookup failed it returns an empty string, so the process counts
                // as remote; any exception from getCurrentProcessName gives UNKNOWN.
                if (getCurrentProcessName() == getMainProcessName(context)) {
                    ProcessType.MAIN_PROCESS
                } else {
                    ProcessType.REMOTE_PROCESS
                }
            } catch (ignore: Exception) {
                ProcessType.UNKNOWN
            }
        }

        @Throws(Exception::class)
        fun getCurrentProcessName(): String {
            val sdkVersion = Build.VERSION.SDK_INT
            try {
                // API 28 and later use the public Application.getProcessName; older versions call
                // a static ActivityThread method by reflection.
                if (sdkVersion >= Build.VERSION_CODES.P) {
                    val sProcess = Application.getProcessName()
                    return sProcess
                } else {
                    val clazz = Class.forName("android.app.ActivityThread")
                    // Below API 18 the package name is read instead of the process name.
                    val methodName = if (sdkVersion >= 18) "currentProcessName" else "currentPackageName"
                    val declaredMethod = clazz.getDeclaredMethod(methodName)
                    return declaredMethod.invoke(null) as String
                }
            } catch (e: ClassNotFoundException) {
                // Each reflection failure is wrapped in a plain Exception, which getProcessType
                // maps to UNKNOWN.
                throw Exception(e)
            } catch (e: NoSuchMethodException) {
                throw Exception(e)
            } catch (e: IllegalAccessException) {
                throw Exception(e)
            } catch (e: InvocationTargetException) {
                throw Exception(e)
            }
        }

        /**
         * Shared across threads, starting as the empty string that marks an unset name.
         */
        private val mainProcessName = AtomicReference("")
    }
}
