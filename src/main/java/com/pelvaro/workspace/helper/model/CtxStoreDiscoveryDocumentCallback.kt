/*
 * Callback through which a store discovery call delivers its fetched discovery document.
 */
package com.pelvaro.workspace.helper.model

interface CtxStoreDiscoveryDocumentCallback {
    fun onDiscoveryDocumentFetched(result: Result.Success<CtxStoreDiscoveryDocument>)
}
