/*
 * Checks server certificate chains against a trust store that holds only the MicroVPN tunnel
 * certificate. On first access, the init block builds that store, feeds it to the platform's
 * default TrustManagerFactory and keeps the first X509TrustManager it yields. checkServerTrusted
 * and getAcceptedIssuers delegate to that manager, and a failed check is logged and then rethrown.
 */
package com.pelvaro.client.Receiver.mvpn

import android.content.Context
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.mvpn.api.MicroVPNSDK
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.koin.core.KoinComponent
import org.koin.core.inject

internal object MITMTrustManager : X509TrustManager, KoinComponent {

    private val logger: Logger2 by inject()

    private val context: Context by inject()

    private var systemTrustManager: X509TrustManager? = null

    /**
     * Reading context here resolves it through Koin, so Koin must be started before this object is
     * first touched.
     */
    init {
        // Trust store holding only the MicroVPN tunnel certificate.
        val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
        // load(null, null) creates an empty store; adding an entry to an unloaded keystore throws
        // KeyStoreException.
        keystore.load(null, null)
        keystore.setCertificateEntry(
            "TunnelCertificateAlias",
            MicroVPNSDK.getTunnelCertificate(context)
        )

        val trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keystore)
        for (tm in trustManagerFactory.trustManagers) {
            if (tm is X509TrustManager) {
                systemTrustManager = tm
                break
            }
        }
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(certChain: Array<X509Certificate>, authType: String) {
        try {
            systemTrustManager?.checkServerTrusted(certChain, authType)

        } catch (e: CertificateException) {
            logger.logWarning("MVPN-Workspace", "Server cert trust validation failed inside TunnelTrustManager")
            // Rethrowing lets TunnelUtility.isMitmSslError treat the exception as a non-tunnel
            // certificate.
            throw e
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        return systemTrustManager?.acceptedIssuers
    }
}
