/*
 * Downloads the lease properties JSON for a store as a string. fetchLeaseProperties sets auth
 * flags for the store, with certificate checks on and redirects followed as asked. It builds a GET
 * through createRequest with common, customer-id and JSON Accept headers and hands it to the
 * injected AuthServiceClient. It then reads the whole response stream into text.
 */
package com.pelvaro.client.Receiver.shield.init

import app.auth2.AuthServiceClient
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.HttpUtil
import com.pelvaro.client.CtxIoUtils
import http.client.CustomHttpGet
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import org.koin.core.KoinComponent
import org.koin.core.inject

/*
 Lease properties download service
 */
class LeasePropertiesService : KoinComponent {
    private val tag: String = "Shield:LeasePropertiesService"

    private val storage: AuthServiceClient by inject()

    companion object {
        @JvmStatic
        fun getInstance(): LeasePropertiesService {
            return SingletonHolder.instance
        }

        private object SingletonHolder {
            val instance = LeasePropertiesService()
        }
    }

    /*
        download lease properties json string
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun fetchLeaseProperties(storeFront: StoreFrontStore, serviceUrl: String, followRedirect: Boolean): String? {
        val authFlags = AMParams.AMAuthFlags()
        authFlags.setStoreId(storeFront.storeId)
        authFlags.setValidateCertificate(true)
        authFlags.setFollowRedirects(followRedirect)

        // An empty URL is logged and falls through to the null return; no request is made.
        if (serviceUrl.isEmpty()) {
            AppLogger.info(tag, "Properties Url is empty.")
        } else {
            // A malformed URL throws URISyntaxException from the URI constructor, which is not
            // caught here and reaches the caller.
            val request = createRequest(URI(serviceUrl))
            HttpUtil.addCommonGetHeaders(request)
            HttpUtil.setGetCustomerIdHeaders(request, storeFront.getServerHostName2())
            HttpUtil.setGetAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE)

            var stream: InputStream? = null
            // Auth failures and I/O failures while fetching or reading give null instead of an
            // exception. The stream, if opened, is closed in finally on every path.
            return try {
                stream = storage.fetchRawStream(authFlags, request)
                CtxIoUtils.toString(stream)
            } catch (e: AMException) {
                AppLogger.debug(tag, "ServiceContinuity", "AMException occurred while downloading lease properties json string")
                null
            } catch (ioe: IOException) {
                AppLogger.debug(tag, "ServiceContinuity", "ParserException occurred while parser lease properties json string")
                null
            } finally {
                stream?.close()
            }
        }
        return null
    }

    fun createRequest(uri: URI): CustomHttpGet = CustomHttpGet(uri)
}
