/*
 * Sends an empty-bodied POST to a store URL to record a launch and reports the outcome by status
 * code. The request gets HttpRequestBuilder's common headers and goes through the data store
 * client with auth flags naming the store, and the response is closed in finally whether the call
 * succeeds or fails.
 */
package com.pelvaro.client.Receiver.usecases

import app.factory.ServiceLocator
import app.params2.ErrorResult
import app.params2.StoreUrlRequest
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.HttpRequestBuilder
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

class RecordLaunchUseCase : UseCase<UseCase.UseCaseRequest, UseCase.UseCaseResult>() {

    private val logTag = "RecordLaunchUseCase"

    override fun executeUseCase() {
        val storeUrlRequest = request as StoreUrlRequest
        val storeUrl = storeUrlRequest.url.toString()
        // OkHttp requires a body for POST, so an empty one with no media type is sent.
        val requestBody = RequestBody.create(null, ByteString.EMPTY)

        val httpRequestBuilder = HttpRequestBuilder().addCommonHeaders(storeUrl,
            null, HttpRequestBuilder().createRequestBuilder(RequestMethod.POST, storeUrl, requestBody)).build()

        val client = ServiceLocator.getDataStore()
        val amFlags = AMParams.AMAuthFlags()
        // The store id is the only value set on the auth flags passed with the request.
        amFlags.setStoreId(storeUrlRequest.storeId)

        var response: okhttp3.Response? = null
        try {
            response = client.buildHttpRequest(amFlags, httpRequestBuilder)
            val statusCode = response.code()
            AppLogger.logInfo(logTag, "Record launch request response status code: $statusCode, message: " + response.message())
            // Only exactly 200 counts as success, so a 201 or a 204 goes to onError with its code.
            if (200 == statusCode) {
                useCaseCallback.onSuccess(ErrorResult(statusCode))
            } else {
                useCaseCallback.onError(ErrorResult(statusCode))
            }
        } catch (e: AMException) {
            AppLogger.logError(logTag, "Record launch request failed with error: ${e.message}")
            // Status 0 marks a failure with no HTTP status; exceptions other than AMException are
            // not caught here.
            useCaseCallback.onError(ErrorResult(0, e))
        } finally {
            response?.close()
        }
    }
}
