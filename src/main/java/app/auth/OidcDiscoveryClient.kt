/*
 * Fetches the OIDC discovery document and exposes it as an Observable that emits one parsed
 * endpoint object and completes. It errors with UnexpectedResponseCode on a non-200 status. An
 * AMLException from the request or the parser is logged and forwarded as the stream's error.
 */
package app.auth

import logging.Logger2
import authmanager.parse.OidcDiscoveryParser
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import io.reactivex.Observable
import org.koin.core.inject

class OidcDiscoveryClient: AMLKoinComponent {
    private val tag = "OIDCNwDataSource"
    private val networkProvider by inject<AMLNetworkProvider>()
    private val logger by inject<Logger2>()

    fun getOidcDiscovery(oidcEndpointParams: OIDCEndpointParams): Observable<OIDCDiscoveryEndPoint> {
        // The request runs synchronously through execute() inside create. It therefore runs on
        // whatever thread subscribes, once for each subscription.
        return Observable.create<OIDCDiscoveryEndPoint> { emitter ->
            try {
                val response =
                    networkProvider.tokenFetchApi.getRequest(oidcEndpointParams.oidcDiscoveryEndPointUrl).execute()
                // Only an exact 200 counts as success. Any other status, including other 2xx
                // codes, becomes UnexpectedResponseCode carrying that code.
                if (response.code() == 200) {
                    // A missing body reaches the parser as null rather than being rejected here.
                    val oidcParam = OidcDiscoveryParser(response.body()?.string()).parse()
                    emitter.onNext(oidcParam)
                    emitter.onComplete()
                } else {
                    logger.error(tag, "Unexpected response type from server ${response.code()}")
                    // tryOnError does not deliver the error if the subscriber has already
                    // disposed.
                    emitter.tryOnError(UnexpectedResponseCode(response.code()))
                }
            } catch (amlException: AMLException) {
                logger.error(tag, "Error parsing oidc discovery endpoints $amlException")
                emitter.tryOnError(amlException)
            }
        }
    }
}
