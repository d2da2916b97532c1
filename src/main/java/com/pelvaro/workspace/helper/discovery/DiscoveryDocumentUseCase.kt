/*
 * Fetches a store discovery document by casting the untyped params to DiscoveryDocumentParams and
 * returning the Observable from the repository registered as "discoveryRepositoryName".
 */
package com.pelvaro.workspace.helper.discovery

import io.reactivex.Observable
import com.pelvaro.workspace.helper.common.ObservableUseCase2
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class DiscoveryDocumentUseCase : ObservableUseCase2() {
    private val repository by inject<IDiscoveryRepository>(
        qualifier = named("discoveryRepositoryName"),
    )

    override fun createObservable(params: Any): Observable<Any> {
        // Params of any other type throw ClassCastException here, before any Observable is built.
        return createUrl(params as DiscoveryDocumentParams)
    }

    protected fun createUrl(param: DiscoveryDocumentParams): Observable<Any> {
        return repository.getUrl(param) as Observable<Any>
    }
}
