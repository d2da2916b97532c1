/*
 * Supplies an OkHttp cookie jar bridged to an in-memory CookieManager. Both getters expose the
 * same manager, so edits to its store reach requests that use the jar.
 */
package com.pelvaro.authmanagerlite.network.impl

import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider

import java.net.CookieManager
import java.net.CookiePolicy

import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar

class AMLOkHttpClientCookieJarImpl: IHttpAMLCookieJarProvider {
    // Create a cookie manager
    private val cookieManager = CookieManager()
    // Create a JavaNetCookieJar from the cookie manager
    private val cookieJar: CookieJar
    init {
        // ACCEPT_ALL stores cookies from any server, including third-party domains.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        cookieJar = JavaNetCookieJar(cookieManager)
    }
    override fun getCookieJar(): CookieJar {
        return cookieJar
    }
    override fun getCookieManager(): CookieManager {
        return cookieManager
    }
}
