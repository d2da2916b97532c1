/*
 * Holds endpoint, auth endpoint and service list, defaulting to empty.
 */
package com.pelvaro.workspace.helper.model

/**
 * Discovery Data Class
 */
data class CtxStoreDiscoveryDocument(
        var endPoint: String = "",
        var authEndpoint: String = "",
        var listOfServices: List<DiscoveryDocumentService> = listOf(),
) {
    /**
     * Sanity check
     */
    public fun isValid(): Boolean {
        // Ignores listOfServices, so an empty list still passes.
        return (endPoint.isNotEmpty() && authEndpoint.isNotEmpty())
    }
}
