package com.pelvaro.client.Receiver.fcm.common

import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.usecases.UseCase
import com.pelvaro.client.Receiver.util.UrlUtil
import app.factory.ServiceFactory2
import java.net.URI
import java.net.URL
import org.apache.http.client.utils.URIBuilder as UriBuilder

/**
 * Resolves the StoreFront store listed in a store's roaming accounts document.
 */
class AccountRecordsHelper {

    companion object {

        /**
         * A URL already pointing at Roaming/Accounts is used as is; otherwise only scheme, host,
         * port and query are kept and the path is replaced with the fixed accounts path.
         */
        private fun toAccountsUri(url: URL) =
            if (!UrlUtil.pathEndsWith(url, "Roaming/Accounts")) {
                // <protocol>://<host>:<port>/Citrix/Roaming/Accounts
                UriBuilder().apply {
                    setScheme(url.protocol)
                    setHost(url.host)
                    // URL.port is -1 when the URL names no port.
                    setPort(url.port)
                    setPath("/Citrix/Roaming/Accounts")
                    setQuery(url.query)
                }.build()
            } else
                URI(url.toExternalForm())

        /**
         * Throws when the accounts document is not found, the request store is not a
         * CitrixServerStore, or a mapped store is not a StoreFront store.
         */
        @Throws(Exception::class)
        fun fetchStoreFront(storeWrapper: IStoreRepository.UserStoreInput): StoreFrontStore? {
            val api = ServiceFactory2.createStoreApi()
            val emptyUseCase: UseCase<*, *> = EmptyUseCase()
            // The request is built around a CitrixServerStore so that a successful call fills its
            // name-to-store mapping.
            val request = ServiceFactory2.createStoreUseCase(
                emptyUseCase,
                storeWrapper.userInput,
                CitrixServerStore(
                    storeWrapper.store.address,
                    URL(toAccountsUri(storeWrapper.store.url).toString()),
                    storeWrapper.store.nickname
                )
            )
            val result = api.executeRequest(request)
            // The store is read back from the request after execution, not from the CitrixServerStore
            // passed in.
            val accountStore = request.store
            if (result.responseType == ResponseType.ACCOUNTS_DOCUMENT_FOUND && accountStore is CitrixServerStore) {
                // Only the first entry in iteration order is returned; an empty mapping gives
                // null.
                for (entry in accountStore.nameToStoreMapping.entries) {
                    val value = entry.value
                    if ((value !is StoreFrontStore)) throw Exception(
                        "expected store type in accounts is StoreFront but is " + value?.javaClass
                    )
                    return value
                }
                return null
            } else throw Exception("error getting account records, result: " + result.responseType)
        }

        /**
         * Placeholder use case that does nothing and never reports cancellation, needed only to
         * satisfy createStoreUseCase.
         */
        private class EmptyUseCase : UseCase<UseCase.UseCaseRequest, UseCase.UseCaseResult>() {
            override fun executeUseCase() {}
            override fun isCancelled(): Boolean = false
        }
    }
}
