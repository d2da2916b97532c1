/*
 * Describes a request's method, headers, body and URL in three forms, and lets headers be added
 * after creation.
 */
package com.pelvaro.network.authDelegate

import com.pelvaro.network.HttpMethod

interface ICtxUrlRequest {

    val requestMethod: HttpMethod
    val requestHeaders: HashMap<String, String>
    val requestBody: ByteArray
    val requestUrlString: String
    val requestUrl: CtxUrl
    val requestUrlComponents: UrlComponents

    fun addHeader(key: String, value: String)
}
