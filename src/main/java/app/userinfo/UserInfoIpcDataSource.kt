/*
 * Looks up the active store URL or store info by asking trusted apps one at a time through the app
 * request client, stopping at the first non-null answer. A found URL is passed to the injected db
 * helper's activateStore before it is emitted. If no app answers, the stream fails with
 * NoDataError. Each lookup runs only when the returned Observable is subscribed, and it runs again
 * for every subscriber. Dependencies are resolved lazily from Koin on first use.
 */
package app.userinfo

import android.content.Context
import app.security2.AppRequestClient
import app.security2.TrustedPackageChecker
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import datasource.UserInfoDataSource
import userinfo.UserInfoDbHelper
import logging.Logger
import org.koin.core.qualifier.named
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
class UserInfoIpcDataSource : UserInfoDataSource, AMLKoinComponent {

    private val tag = "UserInfoIPCDataSource"

    private val context: Context by getKoin().inject()

    private val logger: Logger by getKoin().inject()

    private val appRegistry: TrustedPackageChecker by getKoin().inject()

    private val apiService: AppRequestClient by getKoin().inject()

    /**
     * Resolved under the "userInfoDBHelperName" qualifier, so the helper injected here is the
     * binding registered under that name.
     */
    private val storeUrlStore: UserInfoDbHelper by getKoin().inject(named("userInfoDBHelperName"))

    override fun getActiveStoreUrl(): Observable<String> {
        logger.debug(tag, "!@ triggering ipc data source...")
        // Nothing is queried at call time; the scan of trusted apps starts on subscription.
        return Observable.create { emitter -> fetchStoreUrlFromApps(emitter) }
    }

    override fun fetchStoreUrl(storeUrl: String): String {
        throw UnsupportedOperationException("Not supported...")
    }

    override fun saveStoreUrl(url: String) {
        storeUrlStore.activateStore(url)
    }

    private fun fetchStoreUrlFromApps(emitter: ObservableEmitter<String>) {
        val trustedPackages = appRegistry.getTrustedPackages(context)
        var storeUrl: String? = null
        // Ask each trusted app in turn until one answers
        for (packageName in trustedPackages) {
            logger.debug(tag, "!@ fetching from app $packageName")
            // A null result means this app had no answer, so the loop moves to the next package;
            // the order returned by getTrustedPackages decides which app wins.
            storeUrl = apiService.queryStoreUrl(packageName, "v1/userdetail/activeStore")
            if (storeUrl != null) {
                break
            }
        }
        // Null also covers an empty trusted-package list, which likewise ends in NoDataError.
        if (storeUrl != null) {
            // Saving comes before onNext, so by the time a subscriber sees the URL it has already
            // been handed to activateStore.
            saveStoreUrl(storeUrl)
            emitter.onNext(storeUrl)
            emitter.onComplete()
        } else {
            emitter.onError(NoDataError())
        }
    }

    override fun getActiveStoreInfo(): Observable<StoreInfo> {
        logger.debug(tag, "!@ getActiveStoreInfo triggering ipc data source...")
        return Observable.create { fetchStoreInfoFromApps(it) }
    }

    private fun fetchStoreInfoFromApps(emitter: ObservableEmitter<StoreInfo>) {
        var storeInfo: StoreInfo? = null
        // Ask each trusted app in turn until one answers
        for (packageName in appRegistry.getTrustedPackages(context)) {
            logger.debug(tag, "!@ fetching from app $packageName")
            storeInfo = apiService.queryStoreInfo(packageName, "v1/userdetail/activeStore")
            if (storeInfo != null) {
                break
            }
        }
        if (storeInfo != null) {
            // Only the URL part of the info is persisted, not the rest of the StoreInfo.
            saveStoreUrl(storeInfo.storeUrl)
            emitter.onNext(storeInfo)
            emitter.onComplete()
        } else {
            emitter.onError(NoDataError())
        }
    }

    override fun getStoreInfo(): StoreInfo {
        // Delegates directly and synchronously, without scanning the trusted packages.
        return apiService.getStoreInfo()
    }

}
