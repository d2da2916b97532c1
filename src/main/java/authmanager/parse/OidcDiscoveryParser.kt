/*
 * Reads an OIDC discovery document into OIDCDiscoveryEndPoint, and through parseAndValidate
 * requires the document to advertise what the client needs. parse rejects a null or empty body
 * before Gson runs. validate then checks, in order, both endpoints, the code challenge method
 * list, the offline_access scope, and the refresh_token and authorization_code grants. It throws
 * OIDCDiscoveryEndpointParseException at the first failure.
 */
package authmanager.parse

import com.pelvaro.authmanagerlite.common.exceptions.OIDCDiscoveryEndpointParseException
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint

class OidcDiscoveryParser(private val body: String?): JsonResponseParser<OIDCDiscoveryEndPoint>() {

    private val emptyString: String = ""
    private val offlineAccessScope: String = "offline_access"
    private val refreshTokenGrant: String = "refresh_token"
    private val authorizationCodeGrant: String = "authorization_code"
    override fun validate(oidcDiscoveryEndPoint: OIDCDiscoveryEndPoint) {
        // isNullOrEmpty treats a null endpoint and a zero-length endpoint alike.
        if(oidcDiscoveryEndPoint.authorizationEndpoint.isNullOrEmpty()){
            throw OIDCDiscoveryEndpointParseException("Authorization end point is empty or null")
        }
        if(oidcDiscoveryEndPoint.tokenEndpoint.isNullOrEmpty()){
            throw OIDCDiscoveryEndpointParseException("token end point is empty or null")
        }
        if(!oidcDiscoveryEndPoint.codeChallengeSupportedMethodsList.contains(emptyString) ) {
            throw OIDCDiscoveryEndpointParseException("Code challenge method not supported")
        }
        if(!oidcDiscoveryEndPoint.scopesSupportedList.contains(offlineAccessScope)) {
            throw OIDCDiscoveryEndpointParseException("Unsupported scope")
        }
        // Both grant checks throw the same message, so the text alone does not say which grant is
        // missing.
        if(!oidcDiscoveryEndPoint.grantTypesSupported.contains(refreshTokenGrant)) {
            throw OIDCDiscoveryEndpointParseException("Unsupported grant type")
        }
        if(!oidcDiscoveryEndPoint.grantTypesSupported.contains(authorizationCodeGrant)) {
            throw OIDCDiscoveryEndpointParseException("Unsupported grant type")
        }
    }

    override fun parse(): OIDCDiscoveryEndPoint {
        // Checking here means Gson is never handed a null or empty body.
        if(body.isNullOrEmpty()){
            throw OIDCDiscoveryEndpointParseException("OIDC discovery body is empty or null")
        }
        val model = gson.fromJson(body, OIDCDiscoveryEndPoint::class.java)
        return model
    }



}
