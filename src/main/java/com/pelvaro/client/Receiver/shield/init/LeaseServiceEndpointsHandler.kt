/*
 * Fetches the endpoint list for one lease service and saves one URL per method that
 * LeaseServiceRegistry lists for that service, in the store's config storage. The method list is
 * read from the registry before the fetch through LeaseEndpointService. The result of
 * putConfigValues becomes the return value, and false is also returned when nothing was fetched.
 */
package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.common.LeaseServiceRegistry
import com.pelvaro.client.Receiver.repository.storage.ConfigStorage
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLogger
import app.factory.ServiceLocator
import java.io.IOException
import java.net.URISyntaxException
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParserException

class LeaseServiceEndpointsHandler : KoinComponent {
    companion object {
        @JvmStatic
        fun getInstance(): LeaseServiceEndpointsHandler {
            return SingletonHolder.instance
        }

        private object SingletonHolder {
            val instance = LeaseServiceEndpointsHandler()
        }
    }

    private val tag = "Shield:LeaseServiceEndpointsHandler"

    private val storage: ConfigStorage by inject()

    private val endpointService: LeaseEndpointService = ServiceLocator.getLeaseEndpointService()

    /*
       fetch xml string and store endpoints
     */
    @Throws(IOException::class, URISyntaxException::class, XmlPullParserException::class)
    fun storeEndpoints(store: StoreFrontStore, serviceName: String, serviceUrl: String): Boolean {
        AppLogger.error(tag, "Store endpoints for service: $serviceName")
        // An unknown serviceName gives null, and casting null to the non-null List throws before
        // any network request.
        val methods = LeaseServiceRegistry.serviceMethods[serviceName] as List<String>

        val endpoints = endpointService.fetchLeaseEndpoints(store, serviceUrl)
        return if (endpoints == null) {
            AppLogger.info(tag, "LeaseServiceEndpoints is empty.")
            AppLogger.debug(tag, "ServiceContinuity", "LeaseServiceEndpoints is empty.")
            false
        } else {
            val methodsUrl = HashMap<String, String>(methods.size)
            for (method: String in methods) {
                // Throws NullPointerException if the fetched endpoints lack this method or it is
                // not in defaultMethods, since getEndpoint then returns null; nothing is saved in
                // that case.
                val endpoint = endpoints.getEndpoint(method)!!

                methodsUrl[method] = endpoint
            }

            // method name -> endpoint url, saved for this store
            val storeGuid = store.storeId
            // Example: methods [m1, m2] are saved as m1 to url1 and m2 to url2 under the store's
            // id. Both branches below return this result and differ only in logging.
            val res = storage.putConfigValues(storeGuid, methodsUrl)
            if (res) {
                AppLogger.error(tag, "Store for endpoints for service: $serviceName success")
                res
            } else {
                AppLogger.info(tag, "Store for endpoints for service: $serviceName failed")
                AppLogger.debug(tag, "ServiceContinuity", "Store for endpoints for service: $serviceName failed")
                res
            }
        }
    }

}
