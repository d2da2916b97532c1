/*
 * Fetches a store's session details as a raw string with an authenticated GET and emits it through
 * an Observable. The store supplies both the store id for the auth flags and the session URL, and
 * the request accepts any content type. The request runs only when the Observable is subscribed. A
 * missing URL, an empty body or an AMException is turned into SessionFailedError.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import io.reactivex.Observable
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.common.SessionFailedError
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.HttpUtil
import http.client.CustomHttpGet
import app.auth2.AuthServiceClient
import org.koin.core.KoinComponent
import org.koin.core.inject

class NGSSessionService : KoinComponent {
    private val httpClientLazy = inject<AuthServiceClient>()
    private val loggerLazy = inject<Logger2>()

    private fun getHttpClient() = httpClientLazy.value
    private fun getLogger() = loggerLazy.value

    private val logTag = "NGSDetailsService"


    /**
     * This log line runs when the Observable is built, while the request itself runs separately
     * for each subscription.
     */
    fun getNgsDetails(store: StoreFrontStore): Observable<String> {
        getLogger().logVerbose(logTag, "Getting NGS details from network")
        return Observable.create<String> {
            val flags = AMParams.AMAuthFlags()
            flags.setStoreId(store.getStoreId())

            val ngsSessionUrl = store.getNetscalerSessionUrl()

            // A null or empty session URL stops here, before any request is built.
            if (ngsSessionUrl.isNullOrEmpty()) {
                it.onError(SessionFailedError("netscalerUrl address is null"))
                it.onComplete()
                return@create
            }

            val request = CustomHttpGet(ngsSessionUrl)
            HttpUtil.addCommonGetHeaders(request)
            HttpUtil.setGetAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_ALL)

            try {
                val NgsResponseInfoString = getHttpClient().fetchStringBody(flags, request)
                // Null and empty bodies both count as failures, so subscribers only ever see a
                // non-empty string in onNext.
                if (NgsResponseInfoString.isNullOrEmpty()) {
                    getLogger().logInfo(logTag, "NGS details fetch failed")
                    it.onError(SessionFailedError("AAAC details are null"))
                } else {
                    getLogger().logInfo(logTag, "NGS details fetched successfully")
                    it.onNext(NgsResponseInfoString)
                }
            } catch (e: AMException) {
                it.onError(SessionFailedError("AMException occurred while fetching NGS details"))
                getLogger().logVerbose(logTag, "AMException occurred while fetching NGS details")
            }
            it.onComplete()
        }
    }
}
