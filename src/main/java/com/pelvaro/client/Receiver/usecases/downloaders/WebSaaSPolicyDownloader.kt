/*
 * Downloads a store's WebSaaS policy document as an RxJava Observable and turns each emission into
 * one StoreResponseResult. createResponse casts the use-case request to StoreRequest and delegates
 * to createObservable, which flatMaps the policy service output. A non-null, configured document
 * is saved in connection storage under the store id, and a success result follows. Otherwise a
 * warning is logged and a failed result carrying ERROR_WEB_SAAS_POLICY_DOWNLOAD_FAILED is emitted.
 * Koin supplies the storage, logger and service lazily.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.params2.StoreRequest
import app.params2.StoreResponseResult
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.ConnectionStorage
import com.pelvaro.client.Receiver.repository.stores.api.storefront.WebSaaSPolicyService
import com.pelvaro.client.Receiver.usecases.ResponseFactory
import com.pelvaro.client.Receiver.usecases.UseCase
import org.koin.core.KoinComponent
import org.koin.core.inject

class WebSaaSPolicyDownloader : ResponseFactory, KoinComponent {
    val tag = WebSaaSPolicyDownloader::class.java.simpleName
    private val policyStorage: ConnectionStorage by inject()
    private val logger: Logger2 by inject()
    private val policyService: WebSaaSPolicyService by inject()

    override fun createResponse(request: UseCase.UseCaseRequest): io.reactivex.Observable<UseCase.UseCaseResult> {
        // Throws ClassCastException when the request is not a StoreRequest.
        return createObservable(request as StoreRequest)
    }

    fun createObservable(request: StoreRequest): io.reactivex.Observable<UseCase.UseCaseResult> {
        val store = request.store

        return policyService.getPolicy(store).flatMap { webSaaSPolicyDocument ->
            if (webSaaSPolicyDocument != null && webSaaSPolicyDocument.isConfigured()) {
                // The document is stored before the success result is emitted, so storing has
                // finished by the time subscribers see success.
                policyStorage
                    .putSession(store.storeId, webSaaSPolicyDocument)

                io.reactivex.Observable.just(
                    StoreResponseResult(
                        ResponseType.WEB_SAAS_POLICY_DOWNLOAD_SUCCESS,
                        null,
                        store
                    )
                )
            } else {
                logger.logWarning( tag, "WebSaaSPolicyDocument is either null or not valid" )
                io.reactivex.Observable.just(
                    StoreResponseResult(
                        ResponseType.WEB_SAAS_POLICY_DOWNLOAD_FAILED,
                        ErrorType.ERROR_WEB_SAAS_POLICY_DOWNLOAD_FAILED,
                        store
                    )
                )
            }
        }
    }
}
