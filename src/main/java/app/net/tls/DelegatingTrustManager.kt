/*
 * Combines two X509TrustManagers so that a certificate chain rejected by the first can still be
 * accepted by the second. Each trust check runs the default manager first and consults the
 * optional fallback only when the default throws CertificateException. With no fallback, the
 * original exception is rethrown. The accepted-issuer list merges the issuers of both managers.
 */
package app.net.tls

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.ArrayList
import javax.net.ssl.X509TrustManager

class DelegatingTrustManager(private val defaultTrustManager: X509TrustManager,
                             // May be null
                             private val fallbackTrustManager: X509TrustManager?) : X509TrustManager {
    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            defaultTrustManager.checkClientTrusted(chain, authType)
        } catch (e: CertificateException) {
            if (fallbackTrustManager == null) {
                throw e
            }
            // When both managers reject the chain, the fallback's own CertificateException
            // propagates, not the default's.
            fallbackTrustManager.checkClientTrusted(chain, authType)
        }
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            if (fallbackTrustManager == null) {
                throw e
            }
            fallbackTrustManager.checkServerTrusted(chain, authType)
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        val defaultIssuers = defaultTrustManager.acceptedIssuers
        if (fallbackTrustManager == null) {
            return defaultIssuers
        }
        val fallbackIssuers = fallbackTrustManager.acceptedIssuers
        var totalSize = 0
        totalSize += fallbackIssuers?.size ?: 0
        totalSize += defaultIssuers?.size ?: 0
        // When neither manager reports any issuer, the default's array is returned as it is,
        // whether empty or null, instead of building a new one.
        if (totalSize > 0) {
            // Fallback issuers are added first, then default ones, and duplicates are kept; for
            // example, 2 fallback and 3 default issuers give a 5-element array that starts with
            // the fallback's 2.
            val returnValues = ArrayList<X509Certificate>()
            if (fallbackIssuers != null) {
                for (i in fallbackIssuers.indices) {
                    returnValues.add(fallbackIssuers[i])
                }
            }
            if (defaultIssuers != null) {
                for (i in defaultIssuers.indices) {
                    returnValues.add(defaultIssuers[i])
                }
            }
            val ret: Array<X509Certificate> = returnValues.toTypedArray()
            return ret
        } else {
            return defaultIssuers
        }
    }
}
