/*
 * Adapts the discovery repository's URL-header lookup to the use-case base: createObservable
 * treats its untyped input as the URL and returns the repository's header Observable widened to
 * Observable<Any>.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.common.ObservableUseCase2 as ObservableUseCase
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class DiscoveryHeaderSource : ObservableUseCase() {

    private val repository: IDiscoveryRepository by inject(named("discoveryRepositoryName"))

    override fun createObservable(data: Any): Observable<Any> {
        // A non-String argument makes this cast throw ClassCastException before any request is
        // built.
        return fetchUrlHeader(data as String)
    }

    protected fun fetchUrlHeader(param: String): Observable<Any> {
        return repository.getUrlHeader(param) as Observable<Any>
    }
}
