/*
 * Supplies Workspace Helper with the HTTP cookie jar, client builder and user agent by asking a
 * Koin-resolved provider for the host's dependency object. Reading clientDependency during
 * construction forces the lazy injection at once, so Koin must already be started with the named
 * provider registered before an instance is created.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import org.koin.core.inject
import org.koin.core.qualifier.named
import okhttp3.CookieJar
import okhttp3.OkHttpClient

/**
 * Implementation of [IWHClientDependency] interface
 * that Workspace Helper uses.
 */
class WHClientDependencyImpl : HelperKoinComponent, IWHClientDependency {

    /**
     * Injecting [IWHGetClientDependency] interface, resolved by its named qualifier
     */
    private val whGetClientDependency by this.inject<IWHGetClientDependency>(
        named(
            "whGetClientDependencyName"
        )
    )

    /**
     * An instance of [IWHClientDependency]
     */
    private val clientDependency = whGetClientDependency.getWHGetClientDependency()

    /**
     * Each getter passes through a possibly null value from the host's dependency object.
     */
    override fun getCookieJar(): CookieJar? {
        return clientDependency.getCookieJar()
    }

    override fun getOkHttpClientBuilder(): OkHttpClient.Builder? {
        return clientDependency.getOkHttpClientBuilder()
    }

    override fun getUserAgent(): String? {
        return clientDependency.getUserAgent()
    }

}
