package com.pelvaro.authmanagerlite.network

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider
import org.koin.core.get
import retrofit2.Retrofit

/**
 * Builds the Retrofit TokenFetchApi on the module's OkHttp client and cookie jar. Providers that
 * are not handed in come from AuthManagerLite's Koin modules.
 */
class AMLNetworkProvider(
    private val baseUrl: String,
    private val httpProvider: IHttpClientProvider? = null,
    private val cookieJarProvider: IHttpAMLCookieJarProvider? = null
) : AMLKoinComponent {

    val tokenFetchApi: TokenFetchApi by lazy {
        val client = (httpProvider ?: get<IHttpClientProvider>()).getHttpClient().newBuilder()
            .cookieJar((cookieJarProvider ?: get<IHttpAMLCookieJarProvider>()).getCookieJar())
            .build()
        Retrofit.Builder().baseUrl(baseUrl).client(client).build().create(TokenFetchApi::class.java)
    }

    class Builder {
        private var httpProvider: IHttpClientProvider? = null
        private var cookieJarProvider: IHttpAMLCookieJarProvider? = null

        fun withHttpProvider(provider: IHttpClientProvider) = apply { httpProvider = provider }

        fun withCookieJarProvider(provider: IHttpAMLCookieJarProvider) = apply { cookieJarProvider = provider }

        fun build() = AMLNetworkProvider(DEFAULT_BASE_URL, httpProvider, cookieJarProvider)
    }

    companion object {
        // Retrofit needs a base URL, though every call passes its own full URL.
        private const val DEFAULT_BASE_URL = "http://localhost/"
    }
}
