/*
 * Validates a store's token against the store's logout URL and records the outcome on the store.
 * executeRequest takes the URL and nickname from the request's store and passes them to
 * validateToken. A non-null result is written to the store name and passed to
 * ReceiverSqliteHelper. validateToken builds auth flags, fetches a response stream through the
 * AuthServiceClient from ServiceLocator, and parses it with a claims-principal parser; the
 * parser's generated value is the result. Failures inside validateToken go to handleException and
 * yield null instead of throwing.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import app.auth2.AuthServiceClient
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.exceptions.ParserException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.ReceiverSqliteHelper
import com.pelvaro.client.Receiver.repository.stores.api.ApiService
import com.pelvaro.client.Receiver.repository.stores.api.IApiService
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.HttpUtil
import app.factory.ServiceFactory2
import app.factory.ServiceLocator
import http.client.CustomHttpGet
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import org.xmlpull.v1.XmlPullParserException
import app.params2.BaseRequest
import app.params2.BaseResponse
import app.parse.DocumentParser

class StoreFrontTokenService : ApiService(), IApiService.StoreApi {

    override fun executeRequest(request: BaseRequest): BaseResponse {
        setRequest(request)

        // A missing store is the only case reported as a failure, and mapServiceError maps it to
        // ERROR_SF_STORE_NULL.
        if (request.store == null) {
            setResult(false, mapServiceError(ApiService.ServiceErrorType.STORE_NULL))
            return buildStoreResult(request)
        }

        val s = request.store

        val storeUrl = s?.logoutUrl
        val mLongPassword = s?.nickname

        var resultUrl: String? = null

        try {
            // Validation runs only when both the logout URL and the nickname are present;
            // otherwise the store is left unchanged.
            if (s != null && storeUrl != null && mLongPassword != null) {
                resultUrl = validateToken(
                    storeUrl.toURI(),
                    mLongPassword
                )
                // A null result means validateToken failed or the parser produced nothing, so
                // neither the store nor the database is touched.
                if (resultUrl != null) {
                    s.name = resultUrl
                    ReceiverSqliteHelper.getInstance()
                        .countStoreRows(mLongPassword, resultUrl)
                }
            }
        } catch (e: URISyntaxException) {
            AppLogger.logError(
                "ResourceService",
                "Invalid URI syntax: " + e.message
            )
        }
        // Success is reported whenever a store was present, whether or not validation ran or
        // produced a value.
        setResult(true, null)
        return buildStoreResult(request)
    }

    override fun responseTypeFor(result: Boolean): ResponseType = if (result) ResponseType.RESOURCES_FOUND else ResponseType.RESOURCES_NOT_FOUND

    override fun mapServiceError(type: ApiService.ServiceErrorType): ErrorType = when (type) {
        // Both null-store cases share one error code; every other error type maps to the
        // invalid-request code.
        ApiService.ServiceErrorType.STORE_NULL, ApiService.ServiceErrorType.STORE_URL_NULL -> ErrorType.ERROR_SF_STORE_NULL
        else -> ErrorType.ERROR_SF_VALIDATE_INVALID_REQUEST
    }


    fun validateToken(uri: URI?, longPassword: String?): String? {
        val client: AuthServiceClient = ServiceLocator.getDataStore()
        var amAuthFlags: AMParams.AMAuthFlags? = null

        try {
            // An AMException here ends validation with null; any other exception is only logged,
            // and the request still proceeds.
            amAuthFlags = createAmParams(longPassword)
        } catch (ae: AMException) {
            AppLogger.logError("ResourceService", AppLogger.stackTraceOf(ae))
            handleException(ae, ae.type, null)
            return null
        } catch (e: Exception) {
            AppLogger.logError("ResourceService", AppLogger.stackTraceOf(e))
        }

        val request = CustomHttpGet(uri)
        HttpUtil.addCommonGetHeaders(request)
        HttpUtil.setGetAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_TOKEN_VALIDATE_CONTENT_TYPE)
        val stream: InputStream? = try {
            client.fetchConfigStream(amAuthFlags!!, request)
        } catch (ae: AMException) {
            handleException(ae, ae.type, null)
            return null
        }

        val xmlParser: DocumentParser<*> = try {
            ServiceFactory2.createClaimsPrincipalParser()
        } catch (e2: XmlPullParserException) {
            handleException(
                e2,
                ErrorType.ERROR_SF_TOKEN_VALIDATE_XML_PARSER_INSTANTIATION_EXCEPTION,
                stream
            )
            return null
        }
        // With a null stream, parsing is skipped and generate() is still called on the unparsed
        // parser.
        stream?.let {
            try {
                xmlParser.parse(it)
            } catch (e: ParserException) {
                handleException(
                    e,
                    ErrorType.ERROR_SF_TOKEN_VALIDATE_XML_PARSER_INSTANTIATION_EXCEPTION,
                    stream
                )
                return null
            }
        }
        return xmlParser.generate() as String?
    }

    companion object
}
