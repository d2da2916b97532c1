/*
 * Fetches discovery data over HTTP with OkHttp, wrapping each blocking call in an
 * Observable.create block so the request runs only when subscribed and every failure reaches the
 * subscriber as a HelperException. getUrl is the main flow: it optionally downloads account
 * records first, takes the DiscoveryService they yield, and flatMaps into fetching and validating
 * the discovery document at that service's URL. getUrlHeader separately reads only the instance-id
 * response header. The HTTP client comes from the injected provider on each call, and each
 * response is closed in a finally block once handled.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.HelperKoinComponent
import com.pelvaro.workspace.helper.common.ErrorCode2 as ErrorCode
import com.pelvaro.workspace.helper.common.HelperException
import com.pelvaro.workspace.helper.common.Response as HttpResponse
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.common.ResponseCategory
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.DiscoveryService
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import io.reactivex.Observable
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.koin.core.inject
import java.io.IOException

internal class NetworkDiscoveryDataSource : HelperKoinComponent, IDiscoveryDataSource {

    private val logger: ILogger by inject()
    private val httpClientProvider: IHttpClientProvider by inject()
    private val tag = "NetworkDiscoveryDataSource"
    /**
     * Response header whose value fetchUrlHeader emits and fetchDiscoveryDocument copies into
     * storeFrontInstance.
     */
    private val instanceIdHeader = "X-StoreFront-InstanceId"

    /**
     * Emits the instance-id header value once and completes, whatever the status code, since the
     * header is read without checking isSuccessful; a missing header gives HEADER_NOT_FOUND and an
     * IOException gives HEADER_RESPONSE_ERROR.
     */
    fun fetchUrlHeader(client: OkHttpClient, url: String): Observable<String> {
        logger.info(tag, "Getting url header")
        return Observable.create { emitter ->
            var response: Response? = null
            try {
                val request = Request.Builder().url(url).build()
                // execute() blocks the subscribing thread; nothing here switches schedulers, so
                // the caller decides which thread runs the request.
                response = client.newCall(request).execute()
                if (response != null) {
                    val headers: Headers = response.headers()
                    val requestValue = headers[instanceIdHeader]
                    if (requestValue != null) {
                        emitter.onNext(requestValue)
                        emitter.onComplete()
                    } else {
                        emitter.onError(HelperException(errorCode = ErrorCode.HEADER_NOT_FOUND))
                    }
                }
                else {
                    logger.error(tag, "Empty response from server.")
                    emitter.onError(HelperException(errorCode = ErrorCode.HEADER_RESPONSE_ERROR))
                }
            } catch (e: IOException) {
                logger.error(tag, "IOException while getting url header: ${e.message}")
                emitter.onError(HelperException(e, errorCode = ErrorCode.HEADER_RESPONSE_ERROR))
            } finally {
                // Closing here releases the connection on every path, including after an error has
                // been emitted.
                response?.close()
            }
        }
    }

    /**
     * Emits one DiscoveryDocumentResult for an HTTP 2xx response whose body parses into a valid
     * document, otherwise errors with DISCOVERY_DOC_NOT_FOUND. The response category tells the
     * cases apart: XML_PARSING_ERROR for a 2xx with an invalid document, SERVER_ERROR for any
     * other status such as 404, and an IOException cause for transport failures.
     */
    fun fetchDiscoveryDocument(client: OkHttpClient, url: String, discoveryService: DiscoveryService?): Observable<DiscoveryDocumentResult> {
        logger.info(tag, "Getting discovery document")
        return Observable.create { emitter ->
            var response: Response? = null
            try {
                val request = Request.Builder().url(url).build()
                logger.info(tag, "Making request for discovery document")
                response = client.newCall(request).execute()
                if (response != null && response.isSuccessful) {
                    // The body can only be read once, so keep it for the error response too.
                    val responseBody = response.body()?.string()
                    // A null body is parsed as an empty string, so it goes through the same
                    // isValid check instead of failing here.
                    val xmlDiscoveryDocumentParser = DiscoveryDocumentParser(responseBody ?: "")
                    val xmlDocument = xmlDiscoveryDocumentParser.parseDocument()
                    val discoveryDocumentResult = DiscoveryDocumentResult()

                    if (xmlDocument.isValid()) {
                        logger.info(tag, "getting discovery doc success")
                        discoveryDocumentResult.ctxStoreDiscoveryDocument = xmlDocument
                        // The service passed in from getUrl is carried along so subscribers see
                        // both the document and the service it came from; null leaves that field
                        // untouched.
                        discoveryService?.let { service ->
                            discoveryDocumentResult.discoveryService = service
                        }
                        // Null when the server sends no instance-id header; unlike in
                        // fetchUrlHeader, its absence is not an error here.
                        discoveryDocumentResult.storeFrontInstance = response.headers()[instanceIdHeader]
                        emitter.onNext(discoveryDocumentResult)
                        emitter.onComplete()
                    } else {
                        logger.error(tag, "getting discovery doc, doc is invalid")
                        val helperResponse =  HttpResponse(response.code(), responseBody, response.message(),
                            response.headers().toMultimap(), ResponseCategory.XML_PARSING_ERROR)
                        emitter.onError(HelperException(responseException =  helperResponse,
                            errorCode = ErrorCode.DISCOVERY_DOC_NOT_FOUND))
                    }
                } else {
                    logger.error(tag, "error while getting discovery doc: ${response?.message()}")
                    // In this branch the body has not been read yet, so it is read once here for
                    // the error response; the code falls back to 0 only if response is null.
                    val helperResponse = HttpResponse(response?.code() ?: 0, response?.body()?.string(),
                        response?.message(), response?.headers()?.toMultimap(), ResponseCategory.SERVER_ERROR)
                    emitter.onError(HelperException(responseException = helperResponse, errorCode = ErrorCode.DISCOVERY_DOC_NOT_FOUND))
                }
            } catch (e: IOException) {
                logger.error(tag,"IOException while getting discovery doc: ${e.message}")
                emitter.onError(HelperException(e, errorCode = ErrorCode.DISCOVERY_DOC_NOT_FOUND))
            } finally {
                response?.close()
            }
        }
    }

    /**
     * Parses a 2xx body with AccountsRecordParser and emits a result holding only the found
     * DiscoveryService; an invalid record or a non-2xx status errors with
     * ACCOUNT_RECORD_NOT_FOUND, using the same category split as fetchDiscoveryDocument.
     */
    fun fetchAccountRecords(client: OkHttpClient, url: String): Observable<DiscoveryDocumentResult> {
        logger.info(tag, "getting account records")
        return Observable.create { emitter ->
            val request = Request.Builder().url(url).build()
            var response: Response? = null
            try {
                response = client.newCall(request).execute()
                logger.info(tag, "making network request for account records")
                if (response != null && response.isSuccessful) {
                    // The body can only be read once, so keep it for the error response too.
                    val responseBody = response.body()?.string()
                    val accountRecordsParser = AccountsRecordParser(responseBody ?: "")
                    val discoveryService = accountRecordsParser.findAccount()
                    if (discoveryService.isValid()) {
                        logger.info(tag, "getting account records success")
                        val discoveryResult = DiscoveryDocumentResult()
                        discoveryResult.discoveryService = discoveryService
                        emitter.onNext(discoveryResult)
                    } else {
                        logger.error(tag,"getting account records, record is invalid: ${response.message()}")
                        val helperResponse =  HttpResponse(response.code(), responseBody, response.message(),
                            response.headers().toMultimap(), ResponseCategory.XML_PARSING_ERROR)
                        emitter.onError(HelperException(responseException =  helperResponse,
                            errorCode = ErrorCode.ACCOUNT_RECORD_NOT_FOUND))
                    }
                } else {
                    logger.error(tag, "error while getting account records: ${response?.message()}")
                    val helperResponse = HttpResponse(response?.code() ?: 0, response?.body()?.string(),
                        response?.message(), response?.headers()?.toMultimap(), ResponseCategory.SERVER_ERROR)
                    emitter.onError(HelperException(responseException = helperResponse, errorCode = ErrorCode.ACCOUNT_RECORD_NOT_FOUND))
                }
            } catch (e: IOException) {
                logger.error(tag, "IOException while getting account records: ${e.message}")
                emitter.onError(HelperException(e, errorCode = ErrorCode.ACCOUNT_RECORD_NOT_FOUND))
            } finally {
                response?.close()
            }
        }
    }

    override fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult> {
        logger.error(tag,"Starting Discovery flow")

        val client = httpClientProvider.getHttpClient()
        // With fetchAccount set, params.url points at the account records and the document URL
        // comes from the record; otherwise params.url is used directly as the document URL.
        val accountResultSource = if (discoveryDocumentParams.fetchAccount) {
            fetchAccountRecords(client, discoveryDocumentParams.url)
        }
        else {
            Observable.just(DiscoveryDocumentResult(discoveryService = DiscoveryService(url = discoveryDocumentParams.url)))
        }
        return accountResultSource.flatMap {
            // discoveryService is non-null in both branches above, so the !! holds; the service is
            // passed on so the final result keeps it.
            fetchDiscoveryDocument(client, it.discoveryService!!.url, it.discoveryService)
        }
    }

    override fun getUrlHeader(url: String): Observable<String> {
        logger.error(tag,"Starting getting header flow")

        // A client is requested from the provider on each call rather than kept in a field.
        val client = httpClientProvider.getHttpClient()
        return fetchUrlHeader(client, url)
    }
}
