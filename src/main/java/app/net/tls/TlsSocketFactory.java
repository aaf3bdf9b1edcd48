/*
 * Wraps a key-store manager built from a key-store path and password, and hands out socket
 * factories from it on request.
 */
package app.net.tls;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.SocketFactory;

public class TlsSocketFactory {
    private final TlsKeyStoreManager provider;

    /**
     * A KeyStoreException from create aborts construction.
     */
    public TlsSocketFactory(String keyStorePath, String password) throws KeyStoreException {
        this.provider = TlsKeyStoreManager.create(keyStorePath, password);
    }

    public SocketFactory getSocketFactory() throws KeyManagementException, UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException, IOException {
        // Each call delegates to the manager, which may raise key, algorithm or I/O errors.
        return this.provider.createSocketFactory();
    }
}
