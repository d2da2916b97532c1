/*
 * Fetches NGS details for a store as an RxJava Observable and maps them to a single
 * StoreResponseResult. createResponse casts the generic use-case request to StoreRequest and hands
 * it to createObservable, which flatMaps what the session service emits. A non-empty string is put
 * on the store and persisted through the store repository before a success result is emitted. A
 * null or empty string yields a failed result. Koin injects the dependencies lazily.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.params2.StoreRequest
import app.params2.StoreResponseResult
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.storefront.NGSSessionService
import com.pelvaro.client.Receiver.usecases.ResponseFactory
import com.pelvaro.client.Receiver.usecases.UseCase
import org.koin.core.KoinComponent
import org.koin.core.inject

class NGSDetailsUseCase : ResponseFactory, KoinComponent {
    private val tag = NGSDetailsUseCase::class.java.simpleName
    private val storeRepository: IStoreRepository by inject()
    private val logger: Logger2 by inject()
    private val ngsSessionService: NGSSessionService by inject()

    /**
     * The cast throws ClassCastException if the request is not a StoreRequest.
     */
    override fun createResponse(request: UseCase.UseCaseRequest): io.reactivex.Observable<UseCase.UseCaseResult> {
        return createObservable(request as StoreRequest)
    }

   fun createObservable(request: StoreRequest): io.reactivex.Observable<UseCase.UseCaseResult> {
        val store = request.store

        // Each value from getNgsDetails yields exactly one result, and saving runs synchronously
        // inside flatMap before the success result is emitted.
        return ngsSessionService.getNgsDetails(store).flatMap { ngsDetails ->
            if (!ngsDetails.isNullOrEmpty()) {
                saveStoreDetails( store, ngsDetails )

                io.reactivex.Observable.just(
                    StoreResponseResult(
                        ResponseType.NGS_AAAC_COOKIE_SUCCESS,
                        null,
                        store
                    )
                )
            }
            else {
                io.reactivex.Observable.just(
                    StoreResponseResult(
                        ResponseType.NGS_AAAC_COOKIE_FAILED,
                        ErrorType.ERROR_WEB_SAAS_POLICY_DOWNLOAD_FAILED,
                        store
                    )
                )
            }
        }
    }

    private fun saveStoreDetails(store: StoreFrontStore, ngsDetails:String) {
        store.setLastScope(ngsDetails)
        // setLastScope has already changed the in-memory store. The repository is updated only
        // when a wrapper exists for the store id, and the update reuses that wrapper's userInput.
        val storeWrapper = storeRepository.getStoreWrapper( store.storeId )
        if(storeWrapper != null) {
            logger.logVerbose( tag, "NGS details saved successfully saved" )
            storeRepository.updateStore( storeWrapper.userInput, store )
        }
        else {
            logger.logWarning( tag, "StoreWrapper is null, couldn't save NGS details" )
        }
    }
}
