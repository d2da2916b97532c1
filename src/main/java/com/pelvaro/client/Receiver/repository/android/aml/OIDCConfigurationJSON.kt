package com.pelvaro.client.Receiver.repository.android.aml

import v8.c_2

/**
 * Pairs the OIDC discovery endpoint with the nested client list, both keyed by their JSON names.
 */
data class OIDCConfigurationJSON(
    @c_2("oidc_discovery_endpoint")
    val discoveryEndpoint: String,
    @c_2("oidc_clients")
    val oidcClients: OIDCClientsJSON
)
