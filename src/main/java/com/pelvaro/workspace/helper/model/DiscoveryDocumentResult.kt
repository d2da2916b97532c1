/*
 * Mutable holder; service defaults to an empty DiscoveryService, document and storeFrontInstance
 * to null.
 */
package com.pelvaro.workspace.helper.model

data class DiscoveryDocumentResult(var discoveryService : DiscoveryService = DiscoveryService(),
                                   var ctxStoreDiscoveryDocument : CtxStoreDiscoveryDocument? = null,
                                   var storeFrontInstance : String? = null)
