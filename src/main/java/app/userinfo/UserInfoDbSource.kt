/*
 * Reads store data from an injected database helper and exposes it as RxJava observables.
 * getActiveStoreInfo chains the active store URL into a lookup of that store's auth domain, so a
 * missing value at either step ends the stream with NoDataError. Saving a URL activates it in the
 * helper, while the synchronous getStoreInfo always throws.
 */
package app.userinfo

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import datasource.UserInfoDataSource
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import logging.Logger
import org.koin.core.inject
import org.koin.core.qualifier.named
import userinfo.UserInfoDbHelper

class UserInfoDbSource: UserInfoDataSource, AMLKoinComponent {

    /**
     * The helper is resolved lazily through Koin under the named qualifier, on first use.
     */
    private val userInfoDbHelper: UserInfoDbHelper by inject(named("userInfoDBHelperName"))
    private val logger: Logger by inject()

    private val TAG = "UserInfoDbSource"

    override fun getActiveStoreInfo(): Observable<StoreInfo> =
        getActiveStoreUrl().flatMap { emitStoreInfo(it) }

    override fun getActiveStoreUrl(): Observable<String> =
        Observable.create { emitActiveStore(it) }

    /**
     * Null and empty URLs both count as absent: success emits one onNext then onComplete,
     * otherwise only onError.
     */
    private fun emitActiveStore(emitter: ObservableEmitter<String>) =
        getUserInfoDb().getActiveStoreUrl().let {
            if (!it.isNullOrEmpty()) {
                logger.info(TAG,"!@ Found active store in db ...")
                emitter.onNext(it)
                emitter.onComplete()
            } else {
                logger.warn(TAG,"!@ No active store in db ...")
                emitter.onError(NoDataError())
            }
        }

    override fun getStoreInfo(): StoreInfo {
        throw UnsupportedOperationException("Not supported...")
    }

    /**
     * Returns whatever the helper's getSsoTokens gives for this URL, possibly null.
     */
    override fun fetchStoreUrl(storeUrl: String): String? =
        getUserInfoDb().getSsoTokens(storeUrl)

    override fun saveStoreUrl(url: String) =
        getUserInfoDb().activateStore(url)

    private fun emitStoreInfo(storeUrl: String): Observable<StoreInfo> {
        return Observable.create {
            // Runs on each subscription, so every subscriber queries the helper for the URL's auth
            // domain again.
            val authDomain = getUserInfoDb().getAuthDomain(storeUrl)
            if (authDomain != null) {
                it.onNext(StoreInfo(storeUrl, authDomain))
                it.onComplete()
            } else {
                logger.warn(TAG,"!@ No active store with auth domain in db ...")
                it.onError(NoDataError())
            }
        }
    }

    private fun getUserInfoDb() = userInfoDbHelper
}
