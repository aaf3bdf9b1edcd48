/*
 * Loads a client keystore and a trust keystore from files named client and trust in one directory,
 * and builds an SSLSocketFactory from them. The constructor resolves the directory, loads both
 * stores and starts a FileObserver that reloads a store when its file is written or deleted, so
 * later socket factories see the current contents. createSocketFactory uses the loaded stores when
 * the trust store holds entries, and otherwise builds a TLSv1.2 context backed by the platform's
 * default trust anchors. The client store is opened with the hex MD5 digest of the authority as
 * its password, and the trust store with no password.
 */
package app.net.tls

import android.os.Build
import android.os.FileObserver
import android.text.TextUtils
import android.util.Base64
import app.clock.Logger
import app.clock.StorageManager
import app.storage.CacheManager
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

class TlsKeyStoreManager private constructor(
    keyStoreDir: String?,
    private val authority: String,
    delete: Boolean,
) {
    /**
     * Either a resolved directory or the empty string; the empty string disables store loading and
     * file watching.
     */
    private var keyStoreDir: String
    /**
     * changed and trustChanged each let one observer event for the client or trust file be
     * skipped: while a flag is set, that event only clears the flag instead of reloading the
     * store.
     */
    private var changed = false
    private var trustChanged = false
    /**
     * Created and cached on the first call to getTrustManagerFactory.
     */
    private var trustManagerFactory: TrustManagerFactory? = null
    private var clientKeyStore: KeyStore? = null
    private var trustKeyStore: KeyStore? = null
    /**
     * Kept in a field because a FileObserver that is garbage collected stops delivering events.
     */
    private var observer: FileObserver? = null

    init {
        // require throws IllegalArgumentException for an empty authority before any store is
        // touched.
        require(!TextUtils.isEmpty(authority)) { "Invalid authority" }
        // Without a given directory, this falls back to StorageManager.rootPath, then to the app's
        // external files directory, and finally to the empty string when neither is available.
        this.keyStoreDir = if (TextUtils.isEmpty(keyStoreDir)) {
            Logger.log.debug("Prepared keystore root unavailable")
            StorageManager.rootPath
                ?: CacheManager.requireInstance().appContext.getExternalFilesDir(null)
                    ?.absolutePath ?: ""
        } else {
            // A slash is appended only when the value contains none at all: "certs" becomes
            // "certs/", while "/data/certs" is kept as it is.
            val value = keyStoreDir!!
            "$value${if (!value.contains("/")) "/" else ""}"
        }
        // With no directory, both stores stay null and nothing is watched, so createSocketFactory
        // takes its default-trust path.
        if (!TextUtils.isEmpty(this.keyStoreDir)) {
            clientKeyStore = loadKeyStoreFromFile(false)
            trustKeyStore = loadKeyStoreFromFile(true)
            // The directory is watched rather than the files, so each event names the changed file
            // relative to it, and deletion of the directory itself arrives as DELETE_SELF.
            observer = object : FileObserver(
                this.keyStoreDir,
                FileObserver.CLOSE_WRITE or FileObserver.DELETE or FileObserver.DELETE_SELF
            ) {
                // Runs on FileObserver's own background thread, not on the thread that constructed
                // this object.
                override fun onEvent(event: Int, encodedPath: String?) {
                    when (event) {
                        CLOSE_WRITE, DELETE -> {
                            Logger.log.debug("Handling keystore observer event")
                            var reload = false
                            var isTrust = false
                            // The trust name is tested first, so a file whose name contains both
                            // names is treated as the trust store; files matching neither name are
                            // ignored.
                            if (encodedPath!!.contains(ksTrust)) {
                                if (trustChanged) {
                                    trustChanged = false
                                    isTrust = true
                                    reload = false
                                } else {
                                    isTrust = true
                                    reload = true
                                }
                            } else if (encodedPath.contains(ksClient)) {
                                if (!changed) {
                                    reload = true
                                } else {
                                    changed = false
                                    isTrust = false
                                    reload = false
                                }
                            }
                            // A reload that hits KeyStoreException keeps the previous store, while
                            // the other load failures inside loadKeyStoreFromFile replace it with
                            // null.
                            if (reload) {
                                try {
                                    if (isTrust) {
                                        trustKeyStore = loadKeyStoreFromFile(true)
                                    } else {
                                        clientKeyStore = loadKeyStoreFromFile(false)
                                    }
                                } catch (kse: KeyStoreException) {
                                    Logger.log.error("problem reloading KeyStore", kse)
                                }
                            }
                        }
                        // The watched directory itself was deleted, so both stores are reloaded;
                        // since the files no longer exist, this yields empty stores.
                        DELETE_SELF -> {
                            try {
                                clientKeyStore = loadKeyStoreFromFile(false)
                                trustKeyStore = loadKeyStoreFromFile(true)
                            } catch (kse: KeyStoreException) {
                                Logger.log.error("problem reloading KeyStore", kse)
                            }
                        }
                    }
                }
            }
            observer?.startWatching()
        }
    }

    @Throws(
        NoSuchAlgorithmException::class, KeyManagementException::class, KeyStoreException::class,
        UnrecoverableKeyException::class, IOException::class
    )
    /**
     * Builds a new factory on each call, and the branch taken depends on the trust store's current
     * contents, which the observer may have reloaded.
     */
    fun createSocketFactory(): SSLSocketFactory {
        // A trust store with at least one entry selects TlsContext, which is given the client
        // store and its MD5-derived password; a null or empty trust store falls through to the
        // default path.
        if (trustKeyStore != null && (trustKeyStore?.size() ?: 0) > 0) {
            return TlsContext(clientKeyStore
                , getPassword(false), trustKeyStore).getSocketFactory()
        }
        val instance = SSLContext.getInstance("TLSv1.2")
        val keyManagerFactory = KeyManagerFactory
            .getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // No keystore and no password are supplied to the key manager factory on this path.
        keyManagerFactory.init(null, null)
        val trustFactory = getTrustManagerFactory()
        val keyManagers = keyManagerFactory.keyManagers
        instance.init(keyManagers, trustFactory!!.trustManagers, SecureRandom())
        // setDefault replaces the process-wide default SSLContext, so any other code that calls
        // SSLContext.getDefault afterwards gets this context too.
        SSLContext.setDefault(instance)
        val sdk = Build.VERSION.SDK_INT
        // On API levels 16 through 21, the factory is wrapped so that TlsSocketFactory2 can set
        // the enabled protocols of each socket; other levels get the context's factory directly.
        if (sdk in 16..<22) {
            return TlsSocketFactory2(instance.socketFactory)
        }
        return instance.socketFactory
    }

    /**
     * Initializing with a null KeyStore makes the factory use the platform's default trust
     * anchors. A NoSuchAlgorithmException from getInstance leaves the result null, and a later
     * call tries again.
     */
    fun getTrustManagerFactory(): TrustManagerFactory? {
        if (trustManagerFactory == null) {
            try {
                trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory!!.init(null as KeyStore?)
            } catch (nsae: NoSuchAlgorithmException) {
                // ignore
            } catch (kse: KeyStoreException) {
                // ignore
            }
        }
        return trustManagerFactory
    }

    /**
     * The trust store is loaded without a password, so KeyStore.load skips its integrity check;
     * the client store uses the MD5 hex of the authority.
     */
    private fun getPassword(trusted: Boolean): String? {
        return if (trusted) {
            null
        } else md5Hex(authority)
    }

    private fun getPasswordChars(trusted: Boolean): CharArray? {
        return if (trusted) {
            null
        } else {
            getPassword(trusted)!!.toCharArray()
        }
    }

    @Throws(KeyStoreException::class)
    private fun loadKeyStoreFromFile(trusted: Boolean): KeyStore? {
        var fin: FileInputStream? = null
        var keyStore: KeyStore? = null
        val ksFile = getKeyStoreFile(trusted)
        try {
            fin = if (ksFile.exists()) FileInputStream(ksFile) else null
            keyStore = loadDefaultKeyStore(fin, trusted)
        } catch (nsae: NoSuchAlgorithmException) {
            Logger.log.error("alg problem loading", nsae)
        } catch (cee: CertificateException) {
            Logger.log.error("ce problem loading", cee)
        } catch (fnfe: FileNotFoundException) {
            Logger.log.error("fnf problem loading", fnfe)
        } catch (ioe: IOException) {
            Logger.log.error("io problem loading", ioe)
            // Any exception from checkStore is swallowed, so the null result still reaches the
            // caller.
            try {
                checkStore(if (trusted) trustKeyStore else clientKeyStore, getPasswordChars(trusted))
            } catch (e: Exception) {
                // check failures are ignored
            }

        } finally {
            try {
                fin?.close()
            } catch (fic: IOException) {
                Logger.log.error("problem closing fin", fic)
            }

        }
        return keyStore
    }

    private fun getKeyStoreFile(trusted: Boolean): File {
        return File(getKeyStorePath(trusted))
    }

    private fun getKeyStorePath(trusted: Boolean): String {
        // Joined with a separator, e.g. "certs/" or "/data/certs" and "trust" give "certs/trust"
        // or "/data/certs/trust".
        return File(keyStoreDir, if (trusted) ksTrust else ksClient).path
    }

    @Throws(NoSuchAlgorithmException::class, CertificateException::class, IOException::class, KeyStoreException::class)
    private fun loadKeyStoreOfType(fin: InputStream?, ksType: String, password: CharArray?): KeyStore {
        Logger.log.info("requested KeyStore Type is: $ksType")
        Logger.log.info("Default KeyStore Type is: ${KeyStore.getDefaultType()}")
        try {
            val returnableKeyStore = KeyStore.getInstance(ksType)
            returnableKeyStore.load(fin, password)
            return returnableKeyStore
        } finally {
            if (fin != null) {
                try {
                    fin.close()
                } catch (e: IOException) {
                    Logger.log.error("problem closing input on load", e)
                }
            }
        }
    }

    @Throws(
        KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class, IOException::class
    )
    private fun loadDefaultKeyStore(ksfin: InputStream?, trusted: Boolean): KeyStore {
        // Always uses the platform's default keystore type, so both files are read in that format.
        return loadKeyStoreOfType(ksfin, KeyStore.getDefaultType(), getPasswordChars(trusted))
    }

    companion object {
        private const val ksClient = "client"
        private const val ksTrust = "trust"

        @JvmStatic
        @Throws(KeyStoreException::class)
        fun create(keyStoreDir: String?, authority: String): TlsKeyStoreManager =
            TlsKeyStoreManager(keyStoreDir, authority, true)

        // Hex of the string's MD5 digest; falls back to the hex of its Base64 form
        fun md5Hex(`val`: String?): String? {
            if (`val` == null) {
                return null
            }
            return try {
                val md5: MessageDigest = MessageDigest.getInstance("MD5")
                md5.update(`val`.toByteArray())
                toHex(md5.digest())
            } catch (nsae: NoSuchAlgorithmException) {
                toHex(Base64.encode(`val`.toByteArray(), Base64.NO_WRAP or Base64.NO_PADDING))
            }
        }

        /**
         * Each byte becomes exactly two lowercase hex digits, so a 16-byte MD5 digest gives 32
         * characters.
         */
        fun toHex(hash: ByteArray): String {
            val buf = StringBuilder(hash.size * 2)
            var i = 0
            while (i < hash.size) {
                // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes 255 and prints
                // "ff"; values below 16, such as 10, get a leading zero and print "0a".
                var h = hash[i].toInt() and 0xFF
                if (h < 16) {
                    buf.append("0")
                }
                buf.append(Integer.toHexString(h))
                i++
            }
            return buf.toString()
        }

        @Throws(KeyStoreException::class, UnrecoverableKeyException::class, NoSuchAlgorithmException::class)
        fun checkStore(store: KeyStore?, password: CharArray?) {
            // No checks are performed
        }
    }
}
