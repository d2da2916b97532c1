/*
 * Contract for reaching the cookie jar provider and clearing a URI's cookies.
 */
package com.pelvaro.authmanagerlite.network.contracts

import java.net.URI

interface ICookieJarProviderWrapper {
    fun getCookieJarProvider(): IHttpAMLCookieJarProvider
    fun removeCookieForUri(uri: URI)
}
