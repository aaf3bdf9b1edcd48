package app.net.tls;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustManagerBuilder {
    private final TrustManager[] trustManagers;

    /**
     * Builds trust managers from the default ones, wrapping each X509 trust manager
     * together with the X509 trust manager of the given key store, if any.
     *
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException If no default trust manager is found.
     */
    public TrustManagerBuilder(KeyStore store) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmDefaultFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());

        // A null key store makes the factory use the platform's default trust material.
        tmDefaultFactory.init((KeyStore) null);

        TrustManager[] defaultManagers = tmDefaultFactory.getTrustManagers();

        // If 0 managers are registered as default, no suitable trust manager is found
        // and we abort the build:
        if (defaultManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }

        // Stays null when store is null or yields no X509TrustManager. That null is then passed to
        // every wrapper.
        TrustManager customManager = null;

        if (store != null) {
            TrustManagerFactory tmCustomFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());

            // Uses the same default algorithm as the default set, so both factories produce the
            // same kind of manager.
            tmCustomFactory.init(store);

            TrustManager[] customManagers = tmCustomFactory.getTrustManagers();

            // Use the first X509 trust manager of the key store:
            for (TrustManager tm : customManagers) {
                if (tm instanceof X509TrustManager) {
                    customManager = tm;
                    break;
                }
            }
        }

        // The result keeps the length and order of the default managers. Non-X509 managers are
        // copied through unwrapped.
        this.trustManagers = new TrustManager[defaultManagers.length];

        for (int i = 0; i < trustManagers.length; i++) {
            TrustManager tm = defaultManagers[i];

            if (tm instanceof X509TrustManager) {
                tm = new DelegatingTrustManager((X509TrustManager) tm, (X509TrustManager) customManager);
            }
            trustManagers[i] = tm;
        }
    }

    public final TrustManager[] getTrustManagers() {
        return trustManagers;
    }
}
