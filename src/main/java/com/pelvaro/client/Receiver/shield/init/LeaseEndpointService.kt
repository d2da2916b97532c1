/*
 * Downloads a lease endpoint XML document and parses it into a LeaseServiceEndpoints object. A GET
 * request gets common headers and an XML Accept header, then the injected AuthServiceClient
 * fetches it with auth flags whose nickname is the storeId. The returned stream goes to a fresh
 * parser from ServiceFactory2, and the parser's generate result is cast to the endpoints type. An
 * AMException or ParserException is logged and yields null. An empty URL also yields null. The
 * declared IOException, URISyntaxException and XmlPullParserException propagate to the caller.
 */
package com.pelvaro.client.Receiver.shield.init

import app.auth2.AuthServiceClient
import app.factory.ServiceFactory2
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.exceptions.ParserException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.HttpUtil
import http.client.CustomHttpGet
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException

class LeaseEndpointService : KoinComponent {
    private val tag = "Shield:LeaseEndpointService"

    private val apiService: AuthServiceClient by inject()

    private object InstanceHolder {
        private val instance = LeaseEndpointService()
        fun getInstance() = instance
    }

    companion object {
        @JvmStatic
        fun getInstance(): LeaseEndpointService {
            return InstanceHolder.getInstance()
        }
    }

    /**
     * This will download the lease endpoint document and parse it to the LeaseServiceEndpoints object.
     * Returns null if the download or the parsing failed.
     */
    @Throws(IOException::class, URISyntaxException::class, XmlPullParserException::class)
    fun fetchLeaseEndpoints(storeFront: StoreFrontStore, serviceUrl: String): LeaseServiceEndpoints? {
        // Only the nickname is set, so the other flags keep whatever defaults AMAuthFlags has.
        val amAuthFlags = AMParams.AMAuthFlags().apply {
            nickname = storeFront.storeId
        }

        // An empty URL is rejected before URI parsing, while a non-empty malformed one throws
        // URISyntaxException at the next step.
        if (serviceUrl.isEmpty()) {
            AppLogger.info(tag, "ServiceEndpoint is empty.")
            return null
        }

        // The stream is declared outside the try so that finally can close it.
        var inputStream: InputStream? = null
        val httpGet = createHttpGet(URI(serviceUrl))
        HttpUtil.addCommonGetHeaders(httpGet)
        HttpUtil.setGetAcceptHeader(httpGet, HttpUtil.AcceptHeaderType.ACCEPT_XML_CONTENT_TYPE)
        // Stays null on every caught failure, and that null becomes the return value.
        var leaseServiceEndpoints: LeaseServiceEndpoints? = null

        try {
            // fetch the lease endpoint document stream
            inputStream = apiService.fetchSecureStream(amAuthFlags, httpGet)

            // A new parser is made per call; generate only reads what parse has consumed, so their
            // order matters.
            val processor = ServiceFactory2.createLeaseEndpointsParser()
            processor.parse(inputStream)
            leaseServiceEndpoints = processor.generate() as LeaseServiceEndpoints
        } catch (e: AMException) {
            // Log the error here
            AppLogger.traceError2(tag, "ServiceContinuity", "AMException occurred while downloading lease document")
        } catch (e: ParserException) {
            AppLogger.traceError2(tag, "ServiceContinuity", "ParserException occurred while parser lease document")
        } finally {
            // The stream is closed even when parsing throws. It is still null if the fetch itself
            // failed before assignment.
            inputStream?.close()
        }

        return leaseServiceEndpoints
    }

    /**
     * Builds the GET request for the endpoint document.
     */
    fun createHttpGet(uri: URI) = CustomHttpGet(uri)
}
