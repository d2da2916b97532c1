/*
 * Immutable parameters whose fields default to empty strings and false.
 */
package com.pelvaro.workspace.helper.model

data class DiscoveryDocumentParams(
        val url: String = "",
        val serviceName: String = "",
        val fetchAccount: Boolean = false,
        val discoveryServiceUrl: String = ""
)
