/*
 * Gson model for the OIDC configuration: a discovery endpoint string plus the nested client lists.
 */
package com.pelvaro.client.Receiver.repository.android.aml

import com.google.gson.annotations.SerializedName

data class OIDCConfigurationJSON(
    @SerializedName("oidc_discovery_endpoint")
    val discoveryEndpoint: String,
    @SerializedName("oidc_clients")
    val oidcClients: OIDCClientsJSON
)
