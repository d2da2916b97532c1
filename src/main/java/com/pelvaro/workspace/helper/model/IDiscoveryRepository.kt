/*
 * Discovery lookups whose Observables emit Any, so callers must check each value's type.
 */
package com.pelvaro.workspace.helper.model

import io.reactivex.Observable

interface IDiscoveryRepository {
    fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<out Any>

    fun getUrlHeader(url: String): Observable<out Any>
}
