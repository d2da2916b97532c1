/*
 * Forwards every client-dependency call to the implementation registered in the library's Koin
 * container. Most methods pass results through unchanged. getConfiguration and
 * leverageWebViewForAuthLogin adjust the delegate's answer before returning it.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider

import okhttp3.OkHttpClient

import org.koin.core.inject
import org.koin.core.qualifier.named

class AMLClientDependencyWrapper : IAMLClientDependency, AMLKoinComponent {

    /**
     * Resolved lazily from the Koin instance chosen by AMLKoinComponent.getKoin, so a definition
     * qualified "amlClientDependency" must exist there before the first method call, not before
     * construction.
     */
    private val clientDependency: IAMLClientDependency by inject(named("amlClientDependency"))

    override fun getActiveStoreUrl(): String {
        return clientDependency.getActiveStoreUrl()
    }

    // Falls back to the default when the client returns nothing or a value of another type
    override fun getConfiguration(featureName: String, defaultValue: Any): Any? {
        val config = clientDependency.getConfiguration(featureName, defaultValue)
        // The classes must match exactly: with a default of false (Boolean) and a client value of
        // "true" (String), false is returned; likewise a Long 5 against an Int default gives the
        // default.
        return if (config != null && config.javaClass == defaultValue.javaClass) config else defaultValue
    }

    override fun getCustomerId(): String {
        return clientDependency.getCustomerId()
    }

    override fun getOIDCConfiguration(storeUrl: String): OIDCConfiguration {
        return clientDependency.getOIDCConfiguration(storeUrl)
    }

    override fun getOkHttpClientBuilder(): OkHttpClient.Builder {
        return clientDependency.getOkHttpClientBuilder()
    }

    override fun getOkHttpCookieJarProvider(): IHttpAMLCookieJarProvider {
        return clientDependency.getOkHttpCookieJarProvider()
    }

    override fun getUserAgent(): String {
        return clientDependency.getUserAgent()
    }

    override fun isDevicePostureServiceEnabled(): Boolean {
        return clientDependency.isDevicePostureServiceEnabled()
    }

    override fun leverageWebViewForAuthLogin(): Boolean {
        // A null answer from the delegate counts as false.
        return clientDependency.leverageWebViewForAuthLogin() ?: false
    }

    override fun onEvent(s: String) {
        return clientDependency.onEvent(s)
    }

    override fun onLoggedOut(storeUrl: String?) {
        return clientDependency.onLoggedOut(storeUrl)
    }
}
