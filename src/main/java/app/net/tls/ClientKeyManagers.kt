/*
 * Builds the key managers for a TLS client from an optional key store and password, using the
 * platform's default key manager algorithm. Each X509KeyManager the factory returns is wrapped in
 * a DelegatingKeyManager, and any other kind is kept as it is. The resulting array is exposed as
 * keyManagers, ready to pass to SSLContext.init.
 */
package app.net.tls

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.X509KeyManager

class ClientKeyManagers @Throws(
    KeyStoreException::class, NoSuchAlgorithmException::class,
    UnrecoverableKeyException::class
) constructor(
    store: KeyStore?,
    password: CharArray?
) {

    val keyManagers: Array<KeyManager?>

    @Throws(
        KeyStoreException::class, NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class
    )
    /**
     * Converts the String password to a char array, and a null password stays null.
     */
    constructor(store: KeyStore?, password: String?) : this(store, password?.toCharArray())

    init {
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(store, password)
        val managers = factory.keyManagers
        val m = managers.size
        // An empty factory result is reported as NoSuchAlgorithmException rather than producing an
        // empty array.
        if (m == 0) {
            throw NoSuchAlgorithmException("no manager found")
        } else {
            // Entries keep the same positions as in the factory output.
            keyManagers = arrayOfNulls(m)
            for (i in keyManagers.indices) {
                val manager = managers[i]
                if (manager is X509KeyManager) {
                    keyManagers[i] = DelegatingKeyManager(manager)
                } else {
                    keyManagers[i] = manager
                }
            }

        }
    }
}
