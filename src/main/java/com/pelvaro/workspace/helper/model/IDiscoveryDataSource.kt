/*
 * Emits a discovery result for given parameters, and a string for a URL.
 */
package com.pelvaro.workspace.helper.model

import io.reactivex.Observable

interface IDiscoveryDataSource {
    fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult>

    fun getUrlHeader(url: String): Observable<String>
}
