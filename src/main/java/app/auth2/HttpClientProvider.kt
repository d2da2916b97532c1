/*
 * Creates and caches one OkHttpClient for each store id. Each client uses the TLS socket factory
 * together with that store's own trust manager, plus a hostname verifier. The shared builder sets
 * the timeouts and the TLS spec, turns off SSL redirects, and installs the cookie jar. It also
 * adds a network interceptor that stamps the user agent and any stored customer and user ids onto
 * each request.
 */
package app.auth2

import app.factory.ServiceLocator
import app.ssl.HostNameVerifier
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.pelvaro.client.Receiver.util.UserAgent
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object HttpClientProvider : HttpClientFactory {
    private val clientCache = HashMap<String, OkHttpClient>()
    override fun createHttpClient(srid: String): OkHttpClient {
        // The first check skips the lock once a client exists. The second check inside the lock
        // stops two threads from both building a client for the same id.
        if (!clientCache.containsKey(srid)) {
            synchronized(HttpClientProvider) {
                if (!clientCache.containsKey(srid))
                    clientCache[srid] = createClient(srid)
            }
        }
        // The entry is present here because it was either found or just stored above.
        return clientCache[srid]!!
    }

    private fun createClient(srid: String): OkHttpClient {
        val builder = HttpClientProvider.newClientBuilder()
        // The trust manager comes from the validator for this store id, so certificate trust can
        // differ from one store to another.
        val certificateHandler = ServiceLocator.getEventBus().getValidator(srid)
        builder.sslSocketFactory(
            CitrixSSLSocketFactory.getSocketFactory(),
            certificateHandler.trustManager
        )
        val hostNameVerifier = HostNameVerifier()
        builder.hostnameVerifier{hostName, session ->
            hostNameVerifier.verify(hostName, session)}
        return builder.build()
    }

    private fun withDefaultHeaders(chain: Interceptor.Chain): Request {
        val prefs = AppPreferences2.getInstance()
        val builder = chain.request().newBuilder()

        builder.header("User-Agent", UserAgent.getUserAgent())
        // Each id header is sent only if the key has been saved in preferences.
        if (prefs.contains("customerId"))
            builder.header("CustomerId", prefs.getString("customerId", "CustomerId"))
        if (prefs.contains("userId"))
            builder.header("UserId", prefs.getString("userId", "UserId"))

        return builder.build()
    }

    private fun proceedWithHeaders(chain: Interceptor.Chain): Response {
        return chain.proceed(withDefaultHeaders(chain))
    }

    fun newClientBuilder(): OkHttpClient.Builder {
        var tlsVersion = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
        // The compatible TLS spec is used when the upgrade flag is on, and the modern spec
        // otherwise.
        if (!AndroidUtil.isTlsUpgradeEnabled())
            tlsVersion = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)

        val connectionSpec = tlsVersion.allEnabledCipherSuites().allEnabledTlsVersions().build()

        return OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .connectionSpecs(listOf(connectionSpec))
            .followSslRedirects(false)
            .addNetworkInterceptor(Interceptor { chain ->  proceedWithHeaders(chain)})
            .cookieJar(CookieJarProvider.INSTANCE.getCookieJar())
    }
}
