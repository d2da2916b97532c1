/*
 * Supplies the workspace helper with client settings in which only the cookie jar is filled in,
 * taken from the injected cookie jar provider. The OkHttp builder and user agent are left null.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import org.koin.core.inject

object CookieJarClientDependencyProvider: IWHGetClientDependency, AMLKoinComponent {

    private val cookieJarProvider: ICookieJarProviderWrapper by inject()

    class CookieJarClientDependency: IWHClientDependency {
        override fun getCookieJar(): CookieJar {
            // Looks the jar up through the provider on each call instead of caching it.
            return cookieJarProvider.getCookieJarProvider().getCookieJar()
        }

        override fun getOkHttpClientBuilder(): OkHttpClient.Builder? {
            return null
        }

        override
        fun getUserAgent(): String? {
            return null
        }
    }

    override fun getWHGetClientDependency(): IWHClientDependency? {
        // Returns a new dependency object on every call, and each one reads the same injected
        // provider.
        return CookieJarClientDependency()
    }
}
