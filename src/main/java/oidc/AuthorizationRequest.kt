/*
 * Holds the inputs of one OIDC authorization request and builds its URL. A PKCE verifier, its
 * challenge and a separate random state are generated once at construction and kept for the life
 * of the instance. Client ID, redirect URI and scope are read from the OIDCConfiguration on each
 * access.
 */
package oidc

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.oidc.AuthorizationEndpointQueryParams
import org.koin.core.inject

class AuthorizationRequest(
        val authDomain: String,
        val storeUrl: String,
        val userId: String,
        private val oidcConfiguration: OIDCConfiguration,
        val oidcDiscoveryEndpoint: OIDCDiscoveryEndPoint
) : AMLKoinComponent {

    private val pkceGenerator by inject<PkceGenerator>()

    val codeVerifier = pkceGenerator.generateVerifier()
    /**
     * Must stay below codeVerifier, because property initializers run in declaration order.
     */
    private val codeChallenge = pkceGenerator.deriveChallenge(codeVerifier)
    val state = pkceGenerator.generateVerifier()

    val athenaClientId: String
        get() {
            return oidcConfiguration.athenaClientID
        }
    val oauthRedirectUri: String
        get() {
            return oidcConfiguration.oauthRedirectUri
        }
    val scope: String
        get() {
            return oidcConfiguration.scope
        }

    fun buildAuthorizationUrl(): String{

        // The derived challenge, not the verifier, fills the codeVerifier argument; the verifier
        // itself stays only on this instance.
        val queryParams = AuthorizationEndpointQueryParams(
            scope = scope,
            clientID = athenaClientId,
            redirectUri = oauthRedirectUri,
            authDomain = authDomain,
            codeVerifier = codeChallenge,
            state = state
        )

        return "${oidcDiscoveryEndpoint.authorizationEndpoint}" +
                "${queryParams.toQueryString(oidcConfiguration.promptLogin, oidcConfiguration.compressedGroupsSupported, oidcConfiguration.acrValues)}"
    }
}
