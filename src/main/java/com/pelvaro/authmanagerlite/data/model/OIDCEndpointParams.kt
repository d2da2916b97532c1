/*
 * Wraps one endpoint URL, also exposed unchanged as the discovery URL.
 */
package com.pelvaro.authmanagerlite.data.model

data class OIDCEndpointParams(
    val oidcEndpointUrl:String
){
    val oidcDiscoveryEndPointUrl: String
        get() = oidcEndpointUrl
}
