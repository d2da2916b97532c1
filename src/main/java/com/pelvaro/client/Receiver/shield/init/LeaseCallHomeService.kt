/*
 * Sends a JSON call-home payload as a synchronous HTTP POST to a given URL on behalf of a store
 * front. The payload comes from a builder obtained through ServiceLocator and is wrapped in a
 * UTF-8 string entity. The post then receives common headers, a customer-id header and a JSON
 * Accept header. The injected AuthServiceClient sends it using auth flags keyed by the storeId.
 * The Boolean result is false if the payload cannot be built, the entity cannot be encoded, or the
 * send raises AMException; otherwise it is true.
 */
package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.shield.utils.CallHomePayloadBuilder
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.HttpUtil
import app.auth2.AuthServiceClient
import app.factory.ServiceLocator
import http.client.CustomHttpPost
import http.client.CustomStringEntity
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.UnsupportedEncodingException
import java.net.URI

class LeaseCallHomeService : KoinComponent {
    private val tag = "Shield:LeaseCallHomeService"

    private val apiService: AuthServiceClient by inject()

    /**
     * The builder is resolved once, when the single instance is constructed, and reused for every
     * post.
     */
    private val payloadBuilder: CallHomePayloadBuilder = ServiceLocator.getShieldUtils()

    private object InstanceHolder {
        private val instance = LeaseCallHomeService()
        fun getInstance() = instance
    }

    companion object {
        @JvmStatic
        fun getInstance(): LeaseCallHomeService {
            return InstanceHolder.getInstance()
        }
    }

    /**
     * Sync function to send the client CallHome request.
     * Returns whether the request has been posted.
     */
    fun postCallHome(storeFront: StoreFrontStore, callHomeUrl: String, isRetry: Boolean): Boolean {
        // The storeId acts as the nickname and certificates are always validated. Redirects are
        // followed only on a retry, so the worker's first attempt with isRetry false does not
        // follow them.
        val amAuthFlags = AMParams.AMAuthFlags().apply {
            nickname = storeFront.storeId
            isValidateCertificate = true
            isFollowRedirects = isRetry // if it is retry, we will follow redirects, otherwise not follow.
        }

        val callHomePayload = payloadBuilder.buildPayload()
        if (callHomePayload == null) {
            AppLogger.info(tag, "Failed to build callHome payload.")
            return false
        }

        val entity: StringEntity
        try {
            // The charset name is passed to the entity and repeated as the content-encoding value.
            // An unknown charset name would raise the UnsupportedEncodingException caught below.
            entity = createJsonEntity(callHomePayload, "UTF-8")
            entity.setContentEncoding("UTF-8")
            entity.setContentType("application/json")
        } catch (e: UnsupportedEncodingException) {
            AppLogger.info(tag, "Can not generate callHome payload")
            return false
        }
        // A malformed callHomeUrl makes the URI constructor throw URISyntaxException, which is not
        // caught here and reaches the caller.
        val httpPost = createHttpPost(URI(callHomeUrl))
        (httpPost as HttpPost).entity = entity

        HttpUtil.addCommonPostHeaders(httpPost)
        // The customer-id header value is taken from the store front's serverHostName2.
        HttpUtil.setPostCustomerIdHeaders(httpPost, storeFront.serverHostName2)
        HttpUtil.setPostAcceptHeader(httpPost, HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE)

        try {
            // The returned stream is ignored, so true means only that no AMException was thrown.
            apiService.fetchGatewayStream(amAuthFlags, httpPost)
            return true
        } catch (e: AMException) {
            // Log the error here
            AppLogger.traceError2(tag, "ServiceContinuity", "AMException occurred while posting callHome payload.")
            return false
        }
    }

    /**
     * Builds the POST request used above; postCallHome casts it to HttpPost to attach the entity.
     */
    fun createHttpPost(uri: URI) = CustomHttpPost(uri)

    @Throws(UnsupportedEncodingException::class)
    fun createJsonEntity(s: String, charset: String) = CustomStringEntity(s, charset)
}
