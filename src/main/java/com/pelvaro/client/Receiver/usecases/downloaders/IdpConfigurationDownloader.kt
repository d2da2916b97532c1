/*
 * Downloads a store's IdP configuration, sets it on the store, saves the store and emits one
 * finished result. fetchIdpConfiguration turns the service result into an Observable and, in
 * flatMap, sets webViewType, looks up the saved user input for the store id and updates the stored
 * record only when one is found. Errors from the service skip the flatMap and reach the subscriber
 * unchanged, and createResponse only casts the request before delegating.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.params2.StoreRequest
import app.params2.StoreResponseResult
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.api.storefront.IdpConfigurationService
import com.pelvaro.client.Receiver.usecases.ResponseFactory
import com.pelvaro.client.Receiver.usecases.UseCase
import org.koin.core.KoinComponent
import org.koin.core.inject
import io.reactivex.Observable as Observable2
class IdpConfigurationDownloader: ResponseFactory, KoinComponent {

    private val logger: Logger2 by inject()

    private val storeRepository: IStoreRepository by inject()
    private val idpConfigurationService: IdpConfigurationService by inject()

    private val tag = "IdpConfigurationDownloader"

    override fun createResponse(useCaseRequest: UseCase.UseCaseRequest): Observable2<UseCase.UseCaseResult> {
        // Any request that is not a StoreRequest makes this cast throw ClassCastException.
        val request = useCaseRequest as StoreRequest
        return fetchIdpConfiguration(request)
    }

    fun fetchIdpConfiguration(request: StoreRequest): Observable2<UseCase.UseCaseResult> {
        val store = request.store
        return idpConfigurationService.getIdpConfiguration(store.storeId, store.idpConfigUri.toString())
            .toObservable()
            .flatMap { idpConfiguration ->
                store.webViewType = idpConfiguration
                logger.logWarning(tag, "IdpConfigurationDownloader is finishing. Saving the new configuration in dB")
                // When no user input is saved for the store id, nothing is persisted, but the
                // finished result is still emitted with the changed in-memory store.
                storeRepository.findUserInput(store.storeId)?.let {
                    storeRepository.updateStore(it.userInput, store)
                }
                // The result carries no error and returns the same store object whose webViewType
                // was just set.
                Observable2.just(StoreResponseResult(ResponseType.IDP_CONFIGURATION_DOWNLOAD_FINISHED, null, store))
            }
    }
}
