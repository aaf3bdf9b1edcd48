/*
 * Wraps another SSLSocketFactory and adjusts the enabled TLS protocols on every socket it creates.
 * Each createSocket overload forwards its arguments to the delegate and passes the result through
 * enableModernTls, while cipher-suite queries go straight to the delegate. Sockets that support
 * TLS 1.1 or 1.2 on API 16 and up get those two protocols, and all others get TLSv1 only.
 */
package app.net.tls

import android.os.Build
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

// Enable TLS protocols on socket created by external SSLSocketFactory
class TlsSocketFactory2(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
    /**
     * Setting the enabled list replaces it entirely, so any protocol not listed is turned off for
     * that socket, including TLSv1 in the modern case.
     */
    companion object {
        private val legacyProtocols: Array<String?> = arrayOf("TLSv1")
        private val modernProtocols: Array<String?> = arrayOf("TLSv1.1", "TLSv1.2")
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        return enableModernTls(delegate.createSocket(socket, host, port, autoClose))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket {
        return enableModernTls(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        return enableModernTls(delegate.createSocket(host, port, localHost, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        return enableModernTls(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        return enableModernTls(delegate.createSocket(address, port, localAddress, localPort))
    }

    /**
     * Sockets that are not SSLSockets are returned untouched; an SSLSocket is changed in place,
     * and the same object is returned.
     */
    private fun enableModernTls(socket: Socket): Socket {
        if (socket is SSLSocket) {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 16 && supportsModernTls(socket)) {
                socket.enabledProtocols = modernProtocols
            } else {
                socket.enabledProtocols = legacyProtocols
            }
        }
        return socket
    }

    /**
     * Returns true as soon as either TLSv1.1 or TLSv1.2 appears in the socket's supported list,
     * regardless of where it appears in that list.
     */
    private fun supportsModernTls(socket: SSLSocket): Boolean {
        for (protocol in socket.getSupportedProtocols()) {
            if ("TLSv1.1" == protocol || "TLSv1.2" == protocol) {
                return true
            }
        }
        return false
    }
}
