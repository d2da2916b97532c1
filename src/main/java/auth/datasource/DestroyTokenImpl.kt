/*
 * Sends a token revocation or destruction request and returns the HTTP status code. checkStatus
 * finds the store's OIDC configuration, fetches its discovery document and posts revoke form
 * parameters to the revocation endpoint. checkTokenStatus instead posts a destroy body with token
 * headers to the response's service hint URL. Both calls block until the server responds.
 */
package auth.datasource

import app.auth.OidcDiscoveryClient
import auth.token.TokenResultCodes
import auth.tokennetwork.ChallengeResolver
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import logging.Logger2
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class DestroyTokenImpl : TokenResultCodes, AMLKoinComponent {
    private val logTag = "DestroyToken"

    /**
     * Koin's inject is lazy, so each dependency is resolved on its first use, not when the object
     * is built.
     */
    private val requestFactoryLazy = inject<ChallengeResolver>()
    private fun getRequestFactory() = requestFactoryLazy.value

    private val loggerLazy = inject<Logger2>()
    private fun getLogger() = loggerLazy.value

    private val networkProviderLazy = inject<AMLNetworkProvider>()
    private fun getNetworkProvider() = networkProviderLazy.value

    override fun checkStatus(token: String, storeUrl: String): Int {
        // Logs only the token length, so the token text does not appear in the log.
        getLogger().log(logTag, "!@ Sending request to destroy token with length ${token.length}")
        val configurationList =
            getKoin().get<IAMLClientDependency>(named("amlClientDependencyWrapper")).getOIDCConfiguration(storeUrl)
        // A null configuration skips every network call and returns -1, which is not an HTTP
        // status code.
        configurationList?.let { oidc ->
            val oidcDiscoveryInfo = getKoin()
                .get<OidcDiscoveryClient>()
                .getOidcDiscovery(OIDCEndpointParams(oidc.oauthDiscoveryEndpointUrl)).blockingFirst()
            val revokeTokenApiInput = getRequestFactory().buildRevokeParams(token, oidc.athenaClientID)
            // blockingFirst and execute both run on the calling thread, so this method returns
            // only after both calls complete or throw.
            val response = getNetworkProvider().tokenFetchApi
                .postFormRequest(oidcDiscoveryInfo.revocationEndpoint, revokeTokenApiInput)
                .execute()

            getLogger().log(logTag, "Destroy Token from server response ${response.code()}")

            // The raw code is returned whether or not it means success; callers decide how to read
            // it.
            return response.code()
        } ?: run {
            getLogger().log(logTag, "OIDC Configuration not found while trying to destroy token for store $storeUrl")
            return -1
        }
    }

    override fun checkTokenStatus(requestTokenResponse: RequestTokenResponse) : Int {
        val storeToken = requestTokenResponse.token
        getLogger().log(logTag, "!@ Sending request to destroy token with length ${storeToken.length}")
        // !! throws NullPointerException when no service hint URL is present, before any request
        // is sent.
        val endpoint = requestTokenResponse.serviceHintUrl!!
        val adminTokenApiInput = getRequestFactory().buildDestroyTokenBody(storeToken)
        // Unlike checkStatus, no discovery lookup is made; the token goes into both the body and
        // the headers.
        val response = getNetworkProvider().tokenFetchApi
            .postRequestWithBody(endpoint, adminTokenApiInput, getRequestFactory().createHeaders(storeToken))
            .execute()
        getLogger().log(logTag, "Destroy Token from server response ${response.code()}")
        return response.code()
    }

}
