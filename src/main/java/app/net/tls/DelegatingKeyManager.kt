/*
 * Implements X509KeyManager purely by forwarding: each alias lookup, certificate-chain request and
 * private-key request goes to the wrapped delegate with its arguments unchanged, and the
 * delegate's result is returned.
 */
package app.net.tls

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.X509KeyManager

/**
 * Holds no state besides the delegate, so every answer depends only on the key manager passed in,
 * and any exception the delegate throws reaches the caller unchanged.
 */
class DelegatingKeyManager(private val delegate: X509KeyManager) : X509KeyManager {
    override fun chooseClientAlias(keyType: Array<String>, issuers: Array<Principal>?, socket: Socket?): String? {
        return delegate.chooseClientAlias(keyType, issuers, socket)
    }

    override fun chooseServerAlias(keyType: String, issuers: Array<Principal>, socket: Socket): String {
        return delegate.chooseServerAlias(keyType, issuers, socket)
    }

    override fun getCertificateChain(alias: String): Array<X509Certificate> {
        return delegate.getCertificateChain(alias)
    }

    override fun getClientAliases(keyType: String, issuers: Array<Principal>): Array<String> {
        return delegate.getClientAliases(keyType, issuers)
    }

    override fun getPrivateKey(alias: String): PrivateKey {
        return delegate.getPrivateKey(alias)
    }

    override fun getServerAliases(keyType: String, issuers: Array<Principal>): Array<String> {
        return delegate.getServerAliases(keyType, issuers)
    }
}
