/*
 * Builds one OkHttpClient on first request and caches it, using a check, lock and recheck on the
 * volatile field. The builder comes from the injected client dependency when it supplies one, or
 * else from a local default. Either way, a User-Agent interceptor and a cookie jar are added
 * before building.
 */
package com.pelvaro.workspace.helper.common

import com.pelvaro.workspace.helper.HelperKoinComponent
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import com.pelvaro.workspace.helper.model.IWHClientDependency
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.koin.core.inject
import org.koin.core.qualifier.named

class HttpClientProviderImpl : HelperKoinComponent, IHttpClientProvider {

    private val tag = "HttpClientProviderImpl"
    private val lock = Any()

    /**
     * Volatile, so a client assigned inside the lock is seen fully built by threads that read it
     * without locking.
     */
    @Volatile
    private var httpClient: OkHttpClient? = null
    private val clientDependency: IWHClientDependency by inject(named("whClientDependencyWrapperName"))
    private val logger: ILogger by inject()
    private val cookieJarProvider: IWHCookieJarProvider by inject()

    private fun createHttpClient(): OkHttpClient {
        val builder: OkHttpClient.Builder = clientDependency.okHttpClientBuilder ?: createHttpClientBuilder()

        // Sets the client's user agent, or a default one, on every request
        builder.addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val original: Request = chain.request()
                val request: Request =
                    original.newBuilder().header("User-Agent", clientDependency.userAgent ?: "ctxStoreHelper")
                        .build()
                return chain.proceed(request)
            }
        })

        // The dependency's cookie jar is used first; if it is null, the provider's jar must be
        // non-null, or this throws a NullPointerException.
        builder.cookieJar(clientDependency.cookieJar ?: cookieJarProvider.cookieJar!!)
        return builder.build()
    }

    private fun createHttpClientBuilder(): OkHttpClient.Builder {
        logger.info(tag, "!@ leveraging helpersdk okhttp jar...")
        // Starts from MODERN_TLS and widens it to every cipher suite and TLS version the platform
        // enables.
        val spec: ConnectionSpec =
            ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledCipherSuites().allEnabledTlsVersions().build()
        return OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .connectionSpecs(listOf(spec))
            .followSslRedirects(false)
    }

    override fun getHttpClient(): OkHttpClient {
        // Reading without the lock is the fast path. The second check inside synchronized stops
        // two threads that both saw null from each building a client.
        return httpClient ?: synchronized(lock) {
            httpClient ?: createHttpClient().also { httpClient = it }
        }
    }
}
