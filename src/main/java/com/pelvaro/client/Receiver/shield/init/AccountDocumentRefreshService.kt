/*
 * Downloads a store front's account document and copies its advanced workspace resiliency setting
 * into the store repository. A single lazily created instance is reached through getInstance. Its
 * Koin-injected store API executes a BaseRequest built from the store front's origin URL and
 * storeId, with a use case that does no work of its own. After the call, the request's store holds
 * the parsed name-to-store mapping. The first store-front entry in that mapping supplies
 * isCasRequested, which is saved against the caller's store front. A missing origin URL, any other
 * response type, or a mapping without a store-front entry all yield false.
 */
package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.IApiService
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.UrlUtil
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import app.params2.BaseRequest

/**
 * Service to refresh Advanced Workspace Resiliency.
 */
class AccountDocumentRefreshService : KoinComponent {
    private val tag = "Shield:AccountDocumentRefreshService"

    /**
     * The named qualifier selects the StoreApi binding registered as "accountService" rather than
     * an unqualified one, and Koin resolves it on first use.
     */
    private val storeApi: IApiService.StoreApi by inject(named("accountService"))

    private val storeRepository: IStoreRepository by inject()

    /**
     * A nested object is initialised by the JVM on first access, so the single instance is created
     * on the first getInstance call.
     */
    private object InstanceHolder {
        private val instance = AccountDocumentRefreshService()
        fun getInstance() = instance
    }

    companion object {
        /**
         * Lets Java callers write AccountDocumentRefreshService.getInstance() without going
         * through Companion.
         */
        @JvmStatic
        fun getInstance(): AccountDocumentRefreshService {
            return InstanceHolder.getInstance()
        }
    }

    /**
     * One use case instance is shared by every request this service builds.
     */
    private val refreshUseCase = AccountDocumentRefreshUseCase()

    /**
     * Refresh advanced workspace resiliency for the specified storefront.
     *
     * @param storeFront the target storefront
     * @return whether the advanced workspace resiliency has been refreshed from the account document.
     */
    fun refreshAdvancedResiliency(storeFront: StoreFrontStore): Boolean {
        AppLogger.verbose(tag, "Downloading account document and refresh the advanced workspace resiliency.")
        val url = UrlUtil.getOriginUrl(storeFront.address)
        if (url == null) {
            AppLogger.info(tag, "userInput is null.")
            return false
        }
        // The origin URL goes in twice: once as the request string, and once inside a server-store
        // object together with the storeId.
        val request =
            BaseRequest(
                refreshUseCase,
                url.toString(),
                CitrixServerStore(url.toString(), url, storeFront.storeId))
        val response = storeApi.executeRequest(request)
        // The request's store is read only after executeRequest, which is expected to have filled
        // in its mapping.
        val store = request.store
        if (response.responseType == ResponseType.ACCOUNTS_DOCUMENT_FOUND) {
            // Iteration follows the mapping's own order and stops at the first store-front entry,
            // so any later entries are never consulted.
            for ((_, value) in store!!.nameToStoreMapping) {
                val storeFrontStore = value as? CitrixStoreFront
                if (storeFrontStore is CitrixStoreFront) {
                    AppLogger.verbose(tag, "Reset advancedWorkspaceResiliency to store: ${storeFrontStore.isCasRequested}")
                    // The flag is saved against the store front passed in, not against the entry
                    // it was read from.
                    storeRepository.saveAdvancedResiliency(storeFront, storeFrontStore.isCasRequested)
                    return true
                }
            }
            // The document was found but held no store-front entry, so nothing is saved.
            return false
        } else {
            AppLogger.info(tag, "Could not find the account document")
            return false
        }
    }
}
