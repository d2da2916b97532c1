/*
 * Builds one OkHttpClient on the first request and returns that cached instance afterwards, with
 * collaborators fetched lazily from the Koin root scope. The builder comes from the client
 * dependency if it offers one; otherwise it comes from local defaults plus User-Agent and logging
 * interceptors. The shared cookie jar is attached either way.
 */
package com.pelvaro.authmanagerlite.network.impl

import org.koin.core.qualifier.named
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.network.AMLHttpLogInterceptor
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider

import logging.Logger2

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

import java.util.concurrent.TimeUnit

class AMLOkHttpClientProviderImpl : IHttpClientProvider,
    AMLKoinComponent {

    /**
     * Volatile so threads checking outside the lock see a client that another thread published.
     */
    @Volatile
    private var okHttpClient: OkHttpClient? = null
    private val TAG = "AMLOkHttpClientProvider"
    private val lock = Any()

    private val clientDependencyQualifier = named("amlClientDependencyWrapper")
    private val clientScope = getKoin().rootScope
    /**
     * Looked up on first use under the amlClientDependencyWrapper qualifier.
     */
    private val clientDependency: IAMLClientDependency by lazy {
        clientScope.get(IAMLClientDependency::class, clientDependencyQualifier, null)
    }

    private val loggerScope = getKoin().rootScope
    private val logger: Logger2 by lazy {
        loggerScope.get(Logger2::class, null, null)
    }

    private val cookieJarProviderScope = getKoin().rootScope
    private val cookieJarProviderWrapper: ICookieJarProviderWrapper by lazy {
        cookieJarProviderScope.get(ICookieJarProviderWrapper::class, null, null)
    }

    private fun amlOkHttpBuilder(): OkHttpClient.Builder {
        logger.debug(TAG, "!@ leveraging amlOkHttpBuilder...")

        // Builds a connection spec from the ConnectionSpec.MODERN_TLS preset; the client allows only this
        // spec.
        val spec =
            ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledCipherSuites().allEnabledTlsVersions().build()

        // The allEnabled calls swap the preset's cipher and TLS lists for whatever the socket
        // enables. With no cleartext spec, plain http requests fail.
        return OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .connectionSpecs(listOf(spec))
            .followSslRedirects(false)
    }

    private fun amlUserAgent(): String {
        logger.debug(TAG, "!@ leveraging amlUserAgent...")

        return "okhttp3.1"
    }

    private fun getOkHttpClientInternal(): OkHttpClient {
        //If we were not able to resolve okHttpClientBuilder, then use the default
        //implementation to fetch the instance.
        var okHttpClientBuilder = clientDependency.getOkHttpClientBuilder()
        // A supplied builder is used as is, without these defaults, the User-Agent or the logging.
        if (okHttpClientBuilder == null) {

            okHttpClientBuilder = amlOkHttpBuilder()

            val userAgent = clientDependency.getUserAgent() ?: amlUserAgent()
            // As a network interceptor it runs after OkHttp sets its own User-Agent, and header()
            // replaces that value.
            okHttpClientBuilder.addNetworkInterceptor { chain ->
			val request = chain.request().newBuilder()
                chain.proceed(request.header("User-Agent", userAgent).build())
            }.addInterceptor(AMLHttpLogInterceptor())
        }

        // Use the shared cookie jar provider
        okHttpClientBuilder.cookieJar(cookieJarProviderWrapper.getCookieJarProvider().getCookieJar())

        // The jar is fixed at build time, so later provider changes in the wrapper never reach
        // this cached client.
        return okHttpClientBuilder.build()
    }

    override fun getHttpClient(): OkHttpClient {

        // The unlocked check skips locking once the client is built, and the inner check keeps
        // racing threads from building two clients.
        if (okHttpClient == null) {
            synchronized(lock) {
                if (okHttpClient == null) {
                    okHttpClient = getOkHttpClientInternal()
                }
            }
        }

        return okHttpClient!!
    }
}
