/*
 * Contract pairing an OkHttp cookie jar with its backing CookieManager.
 */
package com.pelvaro.authmanagerlite.network.contracts

import java.net.CookieManager

import okhttp3.CookieJar

interface IHttpAMLCookieJarProvider {
    fun getCookieJar(): CookieJar
    fun getCookieManager(): CookieManager
}
