/*
 * Holds everything needed to request a token: the target URL, HTTP method, store URL, optional
 * headers, auth challenge string, user id, body and two mutable flags. The secondary constructors
 * fill whatever they omit with the primary constructor's defaults. The nested Builder gathers the
 * same values in nullable fields, and build() validates them before calling the six-argument
 * constructor.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenParamException
import java.net.URL
import okhttp3.RequestBody

/**
 * The two flags are var, so they can change after construction, and because this is a data class
 * that also changes equals and hashCode.
 */
data class TokenRequestParams(
    val url: URL,
    val requestType: RequestType = RequestType.GET,
    val storeUrl: String,
    val headersMap: Map<String, String>? = null,
    val authChallengeHeaderString: String? = null,
    val userId: String = "",
    val requestBody: RequestBody? = null,
    var useLikelyToken: Boolean = false,
    var showAuthPrompt: Boolean = true
) {
    constructor(
        url: URL,
        requestType: RequestType = RequestType.GET,
        storeUrl: String,
        headersMap: Map<String, String>? = null
    ) : this(url, requestType, storeUrl, headersMap, null, "", null)

    constructor(
            url: URL,
            requestType: RequestType,
            storeUrl: String,
            headersMap: Map<String, String>?,
            authChallengeHeaderString: String?,
            requestBody : RequestBody?
    ) : this(url, requestType, storeUrl, headersMap, authChallengeHeaderString, "", requestBody)

    constructor(
            url: URL,
            requestType: RequestType,
            storeUrl: String,
            headersMap: Map<String, String>?,
            requestBody : RequestBody?
    ) : this(url, requestType, storeUrl, headersMap, null, "", requestBody)

    constructor(
            url: URL,
            requestType: RequestType,
            storeUrl: String,
            requestBody : RequestBody?
    ) : this(url, requestType, storeUrl, null, null, "", requestBody)

    /**
     * Passes useLikelyToken false and showAuthPrompt true explicitly, matching the primary
     * defaults.
     */
    constructor(
        url: URL,
        requestType: RequestType,
        storeUrl: String,
        headersMap: Map<String, String>?,
        authChallengeHeaderString: String?,
        userId: String,
        requestBody : RequestBody?
    ) : this(url, requestType, storeUrl, headersMap, authChallengeHeaderString, userId, requestBody, false, true)

    constructor(
            url: URL,
            requestType: RequestType,
            storeUrl: String,
            headersMap: Map<String, String>?,
            authChallengeHeaderString: String?,
            userId: String,
            requestBody : RequestBody?,
            useLikelyToken: Boolean
    ) : this(url, requestType, storeUrl, headersMap, authChallengeHeaderString, userId, requestBody, useLikelyToken, true)

    /**
     * Fixes the method to GET while still carrying a body.
     */
    constructor(
            url: URL,
            storeUrl: String,
            requestBody : RequestBody?
    ) : this(url, RequestType.GET, storeUrl, null, null, "", requestBody)

    data class Builder(
        var url: URL? = null,
        var requestType: RequestType? = null,
        var storeUrl: String? = null,
        var headersMap: Map<String, String>? = null,
        var authChallengeHeaderString: String? = null,
        var userId: String? = null,
        var requestBody: RequestBody? = null
    ) {
        fun url(url: URL) = apply { this.url = url }
        fun requestType(requestType: RequestType) = apply { this.requestType = requestType }
        fun storeUrl(storeUrl: String) = apply { this.storeUrl = storeUrl }
        fun headersMap(headersMap: Map<String, String>?) = apply { this.headersMap = headersMap }
        fun userId(userId: String?) = apply { this.userId = userId }
        fun requestBody(requestBody: RequestBody) = apply { this.requestBody = requestBody }
        // This is the only setter that fills authChallengeHeaderString, under a different name.
        fun responseBody(responseBody: String?) = apply { this.authChallengeHeaderString = responseBody }

        @Throws(RequestTokenParamException::class)
        fun validate() {
            // An unset storeUrl throws NullPointerException here rather than
            // RequestTokenParamException; a blank one such as "  " throws the custom exception.
            if(storeUrl!!.isBlank()) throw RequestTokenParamException("Mandatory attribute is empty ")
        }

        @Throws(RequestTokenParamException::class)
        fun build(): TokenRequestParams {
            // Runs before the url and requestType null checks, so a blank store URL is reported
            // first.
            validate()
            // userId is not passed, so a built instance always has userId "", useLikelyToken false
            // and showAuthPrompt true.
            return TokenRequestParams(
                url!!,
                requestType!!,
                storeUrl!!,
                headersMap,
                authChallengeHeaderString,
                requestBody
            )
        }
    }
}
