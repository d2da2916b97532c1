/*
 * Holds a request's URL forms, method, headers and body.
 */
package com.pelvaro.network.authDelegate

import com.pelvaro.network.HttpMethod

class CtxUrlRequest(
    override val requestUrlComponents: UrlComponents,
    override val requestMethod: HttpMethod,
    override val requestHeaders: HashMap<String, String>,
    override val requestBody: ByteArray,
    override val requestUrlString: String,
    override val requestUrl: CtxUrl,
): ICtxUrlRequest {

    /**
     * Writes into the header map passed in at construction; an existing key is replaced.
     */
    override fun addHeader(key: String, value: String) {
        requestHeaders[key] = value
    }
}
