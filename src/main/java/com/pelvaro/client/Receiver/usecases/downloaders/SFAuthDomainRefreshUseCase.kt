/*
 * Refreshes a saved StoreFront store's auth configuration. The discovery document is downloaded
 * into a temporary copy of the store, and its gateway endpoint is compared with the saved one.
 * When the endpoint is new, differs, or a refresh is forced, the accounts and endpoint documents
 * are downloaded in parallel on the IO scheduler and zipped into handleResponse. handleResponse
 * copies the fresh documents and account fields onto the saved store, persists it, and outside the
 * upgrade case clears push registration data, resets the store and tells AuthSDK the old auth
 * domain. Each path ends in one StoreResponseResult: changed, not changed, or failed with an
 * ErrorType.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import io.reactivex.Observable
import io.reactivex.Scheduler
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.fcm.PushRegistrationContract
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront
import com.pelvaro.client.Receiver.repository.stores.api.IApiService
import com.pelvaro.client.Receiver.usecases.ResponseFactory
import com.pelvaro.client.Receiver.usecases.UseCase
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.pelvaro.client.Receiver.util.UrlUtil
import com.pelvaro.sdk.auth.api.AuthSDK
import kotlin.Pair
import app.params2.BaseRequest
import app.params2.BaseResponse
import app.params2.StoreRequest
import app.params2.StoreResponseResult
import java.net.URL
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Checks if the organisation changes the auth domain and return success with the updated auth domain,
 * or failure accordingly
 */
class SFAuthDomainRefreshUseCase : ResponseFactory, KoinComponent {

    /**
     * Tag passed to every log call in this class.
     */
    private val TAG = "SFAuthDomainRefreshUseCase"

    /**
     * Resolved lazily by Koin under this name; only the account and endpoint downloads subscribe
     * on it, so the discovery download runs on whatever thread subscribes to the returned
     * observable.
     */
    private val ioScheduler: Scheduler by inject(named("defaultIOScheduler"))
    override fun createResponse(useCaseRequest: UseCase.UseCaseRequest): Observable<UseCase.UseCaseResult> {
        // Only RefreshRequest is accepted; any other request type throws ClassCastException here,
        // and the smart cast lets the next line pass it as a RefreshRequest.
        useCaseRequest as RefreshRequest
        return createObservable(useCaseRequest)
    }

    /**
     * Fills the use-case slot of the internal BaseRequest; its executeUseCase does nothing.
     */
    private val placeholderUseCase = NoOpUseCase()

    /**
     * The saved store is never handed to the downloaders; they write into a temporary
     * CitrixStoreFront built from the same address, url and storeKey, and the saved store is
     * changed only in handleResponse after both follow-up documents succeed.
     */
    fun createObservable(request: RefreshRequest): Observable<UseCase.UseCaseResult> {

        val cloudStore = request.store
        val forceRefresh = request.forceRefresh
        val tempStore = CitrixStoreFront(cloudStore.address, cloudStore.url, cloudStore.storeKey)
        //copy current webview type to temp store
        tempStore.setWebViewType(cloudStore.webViewType)

        //Create request with temp store
        val internalRequest = BaseRequest(
            placeholderUseCase,
            cloudStore.address,
            tempStore
        )

        // After this call returns, the temp store inside internalRequest holds whatever the
        // discovery service wrote into it, which verifyDiscoveryDocument then reads.
        val discoveryObservable = downloadDiscoveryDocument(internalRequest)
        return discoveryObservable.flatMap { discoveryResponse ->
            if (discoveryResponse.responseType == ResponseType.DISCOVERY_DOCUMENT_FOUND) {
                verifyDiscoveryDocument(internalRequest, cloudStore as CitrixStoreFront, forceRefresh)
            } else {
                // Any discovery response other than DISCOVERY_DOCUMENT_FOUND stops the flow
                // without touching the saved store.
                Observable.just(failedResult(ErrorType.ERROR_AUTHDOMAIN_REFRESH_DISCOVERY_FAILED))
            }
        }
    }

    /**
     * Receives the accounts response with its first store (possibly null) and the endpoint
     * response. Here forceRefresh carries the isUpgrade value chosen in verifyDiscoveryDocument.
     * If the accounts document is missing, the account-document failure is returned whatever the
     * endpoint result was.
     */
    fun handleResponse(
        accountDocumentResponse: BaseResponse,
        store: CitrixStoreFront?,
        endPointDocumentResponse: BaseResponse,
        tempStore: CitrixStoreFront,
        originalStore: CitrixStoreFront,
        forceRefresh: Boolean
    ): StoreResponseResult {
        if (accountDocumentResponse.responseType == ResponseType.ACCOUNTS_DOCUMENT_FOUND &&
            endPointDocumentResponse.responseType == ResponseType.ENDPOINT_DOCUMENT_FOUND
        ) {
            loggerAccess.logInfo(TAG, "!@Both Account document and Endpoint document found")
            // Read before any setter or reset runs, so the domain later sent to AuthSDK is the one
            // the store held on entry.
            var authDomain = originalStore.cacheKey
            //Update storefront Store with the updated tempStore
            originalStore.setDiscoveryDocument(tempStore.discoveryDocument)
            originalStore.setConfigDocument(tempStore.configDocument)
            originalStore.setIdpConfigDocument(tempStore.idpConfigDocument)
            //copy the webview type into the store
            originalStore.setWebViewType(tempStore.webViewType)
            //AccountDocument info stored in store
            originalStore.setDefaultAddress(store?.defaultAddress)
            originalStore.setStoreFlag(store?.storeFlag)
            originalStore.setDevicePostureEnabled(store?.devicePostureEnabled)
            originalStore.setPostureSendOriginDomain(store?.postureSendOriginDomain)
            originalStore.setHomeUrl(store?.homeUrl?.toString())
            originalStore.setGatewayHost(store?.serverHostName2)
            originalStore.setAppStoreName(store?.appStoreName)
            // A null store throws NullPointerException here, which zipWith delivers as onError;
            // past this line store is smart-cast to non-null, which is why the next line reads it
            // without a safe call.
            originalStore.setCasRequested(store?.isCasRequested!!)
            // Saves the account store's gateway host name under the "customerId" preference key.
            sharedPrefsAccess.run { putString("customerId", store.serverHostName2)  }
            loggerAccess.logVerbose(TAG, "Updating the database with updated values")
            //Update the database with updated values
            val iStoreRepository = get<IStoreRepository>()
            // The saved user input is looked up by storeKey; if none exists the database is not
            // updated, but the rest of the flow still runs.
            val userStore = iStoreRepository.getUserStoreInput(originalStore.storeKey)
            userStore?.let { iStoreRepository.updateStore(it.userInput,originalStore) }

            // Remove the AML data and push registration params unless this is an upgrade
            if(forceRefresh){
                loggerAccess.logVerbose(TAG, "isUpgrade is TRUE, Not removing the AML data and PushRegistrationParams")
            }else {
                loggerAccess.logVerbose(TAG, "isUpgrade is FALSE, Removing AML data and PushRegistrationParams")
                unwrapDeviceRegistrationSource().removePushRegistrationParams(false)
                originalStore.reset()
                // AuthSDK is notified only when the store had a cache key before the refresh.
                if (authDomain != null) {
                    loggerAccess.logError(TAG, "Removing AML tokens")
                    notifyAuthDomainChanged(authDomain)
                } else {
                    loggerAccess.logWarning(TAG, "Couldn't remove AML data as authDomain is null")
                }
            }
            // The result carries the temp store, not the updated saved store.
            return successResult(tempStore, true)
        } else if (accountDocumentResponse.responseType == ResponseType.ACCOUNTS_DOCUMENT_FOUND) {
            loggerAccess.logWarning(TAG, "!@Endpoints not found")
            return failedResult(ErrorType.ERROR_AUTHDOMAIN_REFRESH_ENDPOINT_FAILED)
        } else {
            loggerAccess.logWarning(TAG, "!@Account document not found")
            return failedResult(ErrorType.ERROR_AUTHDOMAIN_REFRESH_ACCOUNT_DOCUMENT_FAILED)
        }
    }

    private fun verifyDiscoveryDocument(
        request: BaseRequest,
        originalStore: CitrixStoreFront,
        forceRefresh: Boolean
    ): Observable<StoreResponseResult> {
        // request.store is the temp store that the discovery download just filled.
        val clonedStore = request.store as CitrixStoreFront
        if (clonedStore.gatewayEndpointUri == null) {
            loggerAccess.logWarning(TAG, "!@AuthEndpoint is null in DiscoveryDocument response")
            return Observable.just(failedResult(ErrorType.ERROR_AUTHDOMAIN_REFRESH_DISCOVERY_FAILED))
        }
        // The endpoints are compared by their string forms.
        if (!forceRefresh && originalStore.gatewayEndpointUri != null &&
            originalStore.gatewayEndpointUri.toString() == clonedStore.gatewayEndpointUri.toString()
        ) {
            loggerAccess.logInfo(TAG, "!@Discovery document not changed")
            return Observable.just(successResult(request.store as CitrixStoreFront, false))
        }
        // a missing auth endpoint or a forced refresh is handled as an upgrade
        val isUpgrade = if (originalStore.gatewayEndpointUri == null) {
            loggerAccess.logInfo(TAG, "!@AuthEndpoint is currently null. Triggering the refresh flow!!")
            true
        } else if (!forceRefresh) {
            loggerAccess.logInfo(TAG, "!@Discovery document changed")
            false
        } else {
            loggerAccess.logInfo(TAG, "forceRefresh is TRUE, Triggering the refresh flow!!")
            true
        }
        val accountObservable = downloadAccountDocument(request).subscribeOn(ioScheduler)
        val endpointObservable = downloadEndpointPoint(request).subscribeOn(ioScheduler)
        // Each downloader emits at most one item, so the zip produces at most one result, and only
        // after both downloads have emitted.
        return accountObservable.zipWith(endpointObservable) { pair, endPointDocumentResponse ->
            handleResponse(
                pair.first,
                pair.second,
                endPointDocumentResponse,
                clonedStore,
                originalStore,
                isUpgrade
            )
        }
    }

    /**
     * The accounts URL is derived from the store address and wrapped in a CitrixServerStore. After
     * executeRequest, the store-name mapping is read from that same store object. Only the first
     * mapping entry is emitted. An empty mapping completes without any item, so the zip in
     * verifyDiscoveryDocument then yields no result.
     */
    fun downloadAccountDocument(request: BaseRequest): Observable<Pair<BaseResponse, CitrixStoreFront?>> {
        return Observable.create {

            loggerAccess.logVerbose(TAG, "!@Downloading account document")
            val storeFrontStore = request.store
            val storeApi = unwrapAccountApi()
            // A malformed address makes URL throw, and Observable.create routes the exception to
            // onError.
            val accountDocumentUrl = UrlUtil.getRoamingAccountsUri(URL(storeFrontStore!!.address))
            val citrixServerStore = CitrixServerStore(
                accountDocumentUrl.toString(),
                accountDocumentUrl!!.toURL(),
                storeFrontStore.storeKey
            )
            val accountDocumentRequest = BaseRequest(request.usecase, request.userInput, citrixServerStore, request.isAutoSelect)
            val accountDocumentResponse = storeApi.executeRequest(accountDocumentRequest)
            loggerAccess.logVerbose(TAG, "!@Download of account document completed, Response : ${accountDocumentResponse.responseType}")
            val accountDocumentStore = accountDocumentRequest.store
            // The mapping is read only when the request's store is still a CitrixServerStore and
            // the document was found.
            if (accountDocumentResponse.responseType == ResponseType.ACCOUNTS_DOCUMENT_FOUND && accountDocumentStore is CitrixServerStore) {
                for (entry in accountDocumentStore.nameToStoreMapping.entries) {
                    val store = entry.value
                    if (store is CitrixStoreFront) {
                        loggerAccess.logVerbose(TAG, "!@Store found from the Accont document response")
                        it.onNext(Pair(accountDocumentResponse,store))
                    } else {
                        loggerAccess.logWarning(TAG, "!@expected store type in accounts is StoreFront but is ${store.javaClass}")
                        // A non-StoreFront first entry is passed on as a null store, which
                        // handleResponse receives on its success path.
                        it.onNext(Pair(accountDocumentResponse, null))
                    }
                    break
                }
            } else {
                // Failed downloads still emit, with a null store, so handleResponse can pick the
                // right error.
                it.onNext(Pair(accountDocumentResponse, null))
                loggerAccess.logWarning(TAG, "!@Error getting account records, result: ${accountDocumentResponse.responseType}")
            }
            it.onComplete()
        }
    }

    /**
     * Emits exactly one response and completes; the discovery service works on the request's temp
     * store, whose gateway endpoint is checked next.
     */
    fun downloadDiscoveryDocument(request: BaseRequest): Observable<BaseResponse> {
        return Observable.create {
            loggerAccess.logVerbose(TAG, "!@Downloading discovery document")
            val discoveryResponse = unwrapDiscoveryApi().executeRequest(request)
            loggerAccess.logVerbose(TAG, "!@Download of discovery document completed, Response : ${discoveryResponse.responseType}")
            it.onNext(discoveryResponse)
            it.onComplete()
        }
    }

    /**
     * Uses the same request and temp store as the discovery download, not a separate server store
     * like the accounts download.
     */
    fun downloadEndpointPoint(request: BaseRequest): Observable<BaseResponse> {
        return Observable.create {
            loggerAccess.logVerbose(TAG, "!@Downloading Endpoint document")
            val endpointResponse = unwrapEndpointApi().executeRequest(request)
            loggerAccess.logVerbose(TAG, "!@Download of Endpoint document completed, Response : ${endpointResponse.responseType}")
            it.onNext( endpointResponse)
            it.onComplete()
        }
    }


    /**
     * Success results carry no error; isChanged selects between the changed and not-changed
     * response types.
     */
    private fun successResult(tempStore: CitrixStoreFront, isChanged: Boolean): StoreResponseResult {
        return if (isChanged) {
            StoreResponseResult(
                ResponseType.AUTH_DOMAIN_REFRESH_SUCCESS_CHANGED,
                null,  tempStore
            )
        } else {
            StoreResponseResult(
                ResponseType.AUTH_DOMAIN_REFRESH_SUCCESS_NOT_CHANGED,
                null, tempStore
            )
        }
    }

    /**
     * Hands the pre-refresh auth domain to AuthSDK.
     */
    fun notifyAuthDomainChanged(authDomain: String){
        AuthSDK.onAuthDomainChanged(authDomain);
    }


    /**
     * Carries the store to refresh and the flag that forces a full refresh even when the endpoint
     * is unchanged.
     */
    class RefreshRequest(store: CitrixStoreFront, val forceRefresh: Boolean) : StoreRequest(
        store
    )

    class NoOpUseCase : UseCase<UseCase.UseCaseRequest, UseCase.UseCaseResult>(){

        override fun executeUseCase() {}
    }

    /**
     * Failure results carry only the error type and no store.
     */
    private fun failedResult(errorType: ErrorType): StoreResponseResult {
        return StoreResponseResult(
            ResponseType.AUTH_DOMAIN_REFRESH_FAILED,
            errorType
        )
    }


    //lookups of injected dependencies
    private val loggerAccess get() = logger
    /**
     * Each of these is resolved from Koin at the moment it is used; the unwrap functions look up a
     * named binding on every call.
     */
    private val sharedPrefsAccess get() = sharedPrefs
    private fun unwrapAccountApi() = get<IApiService.StoreApi>(named("accountService"))
    private fun unwrapDiscoveryApi() = get<IApiService.StoreApi>(named("discoveryService"))
    private fun unwrapEndpointApi() = get<IApiService.StoreApi>(named("endpointService"))
    private fun unwrapDeviceRegistrationSource() =
        get<PushRegistrationContract>(named("deviceRegistrationSharedPrefDataSource"))

    //delegates for dependency injection
    private val logger: Logger2 by inject()
    private val sharedPrefs: AppPreferences2 by inject()

}
