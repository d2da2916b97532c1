package com.pelvaro.authmanagerlite.common.exceptions

/**
 * An OIDC discovery document that lacks an endpoint or support the flow needs.
 */
class OIDCDiscoveryEndpointParseException(message: String?) : AMLException(message)
