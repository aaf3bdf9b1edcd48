/*
 * Creates an SSLContext for TLS once, at construction, from an optional client key store, password
 * and trust store, and hands out its socket factory. Key managers come from ClientKeyManagers and
 * trust managers from TrustManagerBuilder. Any failure while building is logged and rethrown as an
 * IOException that carries only the original message. Equality ignores all state, so any two
 * TlsContext instances are equal.
 */
package app.net.tls

import app.clock.Logger
import java.io.IOException
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

class TlsContext {
    private var sslContext: SSLContext? = null
    private var keyStore: KeyStore? = null
    private var keyStorePassword: String? = null
    private var trustStore: KeyStore? = null

    /**
     * With no arguments, the key store, password and trust store stay null when the context is
     * built.
     */
    constructor() {
        sslContext = createSslContext()
    }

    constructor(keyStore: KeyStore?, password: String?, trustStore: KeyStore?) {
        this.keyStore = keyStore
        keyStorePassword = password
        this.trustStore = trustStore
        // The fields must be assigned before this call, because createSslContext reads them.
        sslContext = createSslContext()
    }

    @Throws(IOException::class)
    private fun createSslContext(): SSLContext {
        return try {
            val cx = SSLContext.getInstance("TLS")
            val km = ClientKeyManagers(keyStore, keyStorePassword)
            val tm = TrustManagerBuilder(trustStore)
            // A null SecureRandom makes the context use the default source of randomness.
            cx.init(km.keyManagers, tm.trustManagers, null)
            cx
        } catch (ex: Exception) {
            Logger.DashLog.logException("This exception was caught and handled.  Throwing new IOException.", ex)
            throw IOException(ex.message)
        }
    }

    fun getSocketFactory(): SSLSocketFactory {
        return sslContext!!.socketFactory
    }

    override fun equals(obj: Any?): Boolean {
        return obj != null && obj.javaClass == TlsContext::class.java
    }

    override fun hashCode(): Int {
        return TlsContext::class.java.hashCode()
    }
}
