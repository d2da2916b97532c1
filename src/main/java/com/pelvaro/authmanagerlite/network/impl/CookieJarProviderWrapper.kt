/*
 * Chooses which cookie jar provider the library uses and clears stored cookies for a URI. The
 * client dependency's provider wins whenever it returns one; otherwise the Koin-bound default is
 * used. Collaborators are resolved lazily from the Koin root scope.
 */
package com.pelvaro.authmanagerlite.network.impl

import org.koin.core.qualifier.named
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider

import logging.Logger2

import java.net.URI

class CookieJarProviderWrapper: ICookieJarProviderWrapper,
    AMLKoinComponent {

    private val TAG = "CookieJarProviderWrapper"
    private val clientDependencyQualifier = named("amlClientDependencyWrapper")
    private val clientDependencyScope = getKoin().rootScope
    private val clientDependency: IAMLClientDependency by lazy {
        clientDependencyScope.get(IAMLClientDependency::class, clientDependencyQualifier, null)
    }
    private val amlCookieJarProviderScope = getKoin().rootScope
    private val amlCookieJarProvider: IHttpAMLCookieJarProvider by lazy {
        amlCookieJarProviderScope.get(IHttpAMLCookieJarProvider::class, null, null)
    }
    private val loggerScope = getKoin().rootScope
    private val logger: Logger2 by lazy {
        loggerScope.get(Logger2::class, null, null)
    }

    /**
     * Evaluated on every call, so the result can differ between calls if the dependency's answer
     * changes.
     */
    override fun getCookieJarProvider(): IHttpAMLCookieJarProvider {
        val provider = clientDependency.getOkHttpCookieJarProvider()
        return provider ?: amlCookieJarProvider
    }

    override fun removeCookieForUri(uri: URI) {
        // Removal acts on whichever provider is chosen now, so it only affects the OkHttpClient if
        // that client was built with the same provider's jar.
        val cookieManager = getCookieJarProvider().getCookieManager()

        // Get cookies for the specified URI
        val cookies = cookieManager.cookieStore[uri]

        logger.debug(TAG, "!@ removing ${cookies.size} cookies...")

        // Remove cookies from the store for the specified URI
        for (cookie in cookies) {
            // An empty list logs zero and removes nothing.
            cookieManager.cookieStore.remove(uri, cookie)
        }
    }
}
