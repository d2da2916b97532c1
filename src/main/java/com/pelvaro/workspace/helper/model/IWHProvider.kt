package com.pelvaro.workspace.helper.model

/**
 * The helper's API: a store's auth type (blocking or through a callback) and its discovery document.
 */
interface IWHProvider {
    fun authenticationTypeForStoreSync(url: String): Result.Success<CtxStoreAuthType>

    fun authenticationTypeForStoreAsync(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback)

    fun doStoreDiscoveryForStoreURL(url: String, ctxStoreDiscoveryCallback: CtxStoreDiscoveryDocumentCallback)
}
