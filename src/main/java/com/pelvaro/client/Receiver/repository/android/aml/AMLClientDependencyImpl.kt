/*
 * Answers the AML library's requests using the app's store repository, feature flags and
 * utilities, and reacts to the events and logouts AML reports. Store-based answers find either the
 * active default store or the store matching a URL through the repository, which Koin injects.
 * OIDC configurations are loaded once per store id and cached under a class-level lock. Events are
 * written to the file log, may start a DPS check or a user-detail fetch right away, and have their
 * login view type saved for the active store on an IO coroutine.
 */
package com.pelvaro.client.Receiver.repository.android.aml

import app.auth2.CookieJarProvider
import app.auth2.HttpClientProvider
import resources.ResourceIds
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.client.Receiver.dps.EPALauncherHelper
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.ReceiverSqliteHelper
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront
import com.pelvaro.client.Receiver.repository.stores.IdpConfigurationWebViewType
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.FileLoggerService
import com.pelvaro.client.Receiver.util.StoreUtil
import com.pelvaro.client.Receiver.util.UserAgent
import flags.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Provides AML with access to the capabilities of the surrounding app
 */
class AMLClientDependencyImpl : IAMLClientDependency, KoinComponent {

    private val TAG = "AMLClientDependencyImpl"

    /**
     * Cache of OIDC configurations keyed by store id. Entries are only ever added. A null lookup
     * result is not stored, so the lookup is tried again on the next call.
     */
    private val oidcConfigurationMap = HashMap<String, OIDCConfiguration>()

    /**
     * Koin resolves this lazily on first use, so a module that provides it must be loaded before
     * any method that touches the repository runs.
     */
    private val storeRepository: IStoreRepository by inject()

    private val featureFlagManager: FeatureFlags by inject()

    override fun getActiveStoreUrl(): String? {
        val activeStoreId = storeRepository.getActiveStoreId() ?: return null
        // Returns null when there is no active store id or no wrapper for it. The cast throws
        // ClassCastException if the active store is not a CitrixStoreFront.
        return storeRepository.getStoreWrapper(activeStoreId)?.run {
            (store as CitrixStoreFront).address.apply {
                AppLogger.log(TAG,"!@ Active store Url $this", 4)
            }
        }
    }

    override fun getConfiguration(featureName: String, defaultValue: Any): Any {
        // The default is cast to Boolean, so a default of any other type throws. Only boolean
        // flags can be served.
        return featureFlagManager.getFlag(featureName, defaultValue as Boolean)
    }

    override fun getCustomerId(): String {
        // The cast fails when no active default store is found or it is not a StoreFrontStore. A
        // missing host name gives an empty string.
        return (StoreUtil.findActiveDefaultStore(storeRepository) as StoreFrontStore).serverHostName2 ?: ""
    }

    override fun getOIDCConfiguration(storeUrl: String): OIDCConfiguration? {
        val storeId = storeRepository.getStoreIdByUrl(storeUrl)
        if (null != storeId) {
            val storeWrapper = storeRepository.getStoreWrapper(storeId)

            if (null != storeWrapper) {
                // Double-checked caching. The outer check skips the lock on a hit, and the inner
                // check stops two threads from both loading the same store.
                if (!oidcConfigurationMap.containsKey(storeId)) {
                    synchronized(AMLClientDependencyImpl::class.java) {
                        if (!oidcConfigurationMap.containsKey(storeId)) {
                            val oidcConfig =
                                    AMLClientDependencyHelper().getOIDCConfigurationFromAccounts(
                                            storeWrapper
                                    )
                            if (oidcConfig != null) {
                                AppLogger.traceInfo2(TAG, "Login", "!@ LLT configuration found from Accounts")
                                oidcConfigurationMap.put(storeId, oidcConfig)
                            } else {
                                AppLogger.traceWarning2(TAG, "Login", "!@ LLT Configuration null from Accounts")
                            }
                        }
                    }
                }
            } else {
                AppLogger.error(TAG, "!@ UserStoreInput from repository is null")
            }

            // This is null when the wrapper was missing or the accounts lookup returned null.
            return oidcConfigurationMap[storeId]
        }else{
            // Reached only when no store id matches storeUrl.
            AppLogger.info(TAG,"!@ LD Flag for LLT is off")
            AppLogger.traceInfo2(TAG, "Login", "!@ LLT switched off")
            return null
        }

    }

    override fun getOkHttpClientBuilder(): OkHttpClient.Builder {
        return HttpClientProvider.newClientBuilder()
    }

    override fun getOkHttpCookieJarProvider(): IHttpAMLCookieJarProvider {
        return CookieJarProvider.INSTANCE
    }

    override fun getUserAgent(): String {
        return UserAgent.getUserAgent()
    }

    override fun isDevicePostureServiceEnabled(): Boolean {
        var isDPSEnabled = true
        val storeFrontStore = StoreUtil.findActiveDefaultStore(storeRepository)
        // DPS counts as enabled only when all of these hold: an active default store exists, its
        // devicePostureEnabled is exactly true (null counts as off), and the DPS flag is on for
        // its nickname.
        if (storeFrontStore == null || storeFrontStore.devicePostureEnabled != true) {
            isDPSEnabled = false
        } else {
            val isStoreDPSFlagEnabled = FeatureFlags.getInstance()
                    .isFeatureEnabled(ResourceIds.devicePostureServiceFlag, storeFrontStore.nickname)
            if (!isStoreDPSFlagEnabled) isDPSEnabled = false
        }
        if (!isDPSEnabled) AppLogger.traceInfo2(TAG, "DevicePosture", "DPS Check not executed. DPS feature is disabled.")
        return isDPSEnabled
    }

    override fun leverageWebViewForAuthLogin(): Boolean? {
        val store = StoreUtil.findActiveDefaultStore(storeRepository)
        // This runs before the null check. With no store, the nickname becomes the string "null".
        EPALauncherHelper.setEnvironment(store?.nickname.toString())

        store?.let {
            val loginType = it.webViewType
            AppLogger.traceInfo2(TAG, "Login", "Opening SSO web auth page for 3rd party IDP login: $loginType")
            // Returns true only for WEB_VIEW. If the store is null, let is skipped, the elvis
            // branch logs a warning, and the method returns false.
            return loginType == IdpConfigurationWebViewType.WEB_VIEW
        } ?: AppLogger.traceWarning2(TAG, "Login", "Store is Null. StoreWeb/SaaS apps SSO via 3rd party IDP is false")
        return false
    }

    override fun onEvent(eventName: String) {
        FileLoggerService.logEvent(CitrixApplication.getInstance(),eventName)
        AppLogger.debug(TAG, "onEvent() called, event name : $eventName")
        // These checks use contains, so event names with extra text still match. The webview
        // variant removes its marker and passes the rest to the check, while the custom tab
        // variant passes the full name.
        if (eventName.contains(EventConstant.LOGIN_USING_CUSTOMTAB_WITH_DPS)){
            EPALauncherHelper.runDpsCheck(eventName)
        }

        if (eventName.contains(EventConstant.LOGIN_USING_WEBVIEW_WITH_DPS)){
            EPALauncherHelper.runDpsCheck(eventName.replace(EventConstant.LOGIN_USING_WEBVIEW_WITH_DPS,""))
        }

        // This is an exact match, unlike the contains checks above.
        if (EventConstant.ONLINE_AUTH_SUCCEEDED.equals(eventName)) {
            AMLClientDependencyHelper().getUserDetailsForCloudAccount()
            AppLogger.traceInfo2(TAG, "Login", "Logged in successfully")
        }

        // The save runs on a new IO coroutine, so it may finish after onEvent returns. It reads
        // the active store id at that later time. The scope is not kept, so the job cannot be
        // cancelled from here.
        CoroutineScope(Dispatchers.IO).launch {
            if (EventConstant.LOGIN_USING_CUSTOMTAB.equals(eventName)) {
                ReceiverSqliteHelper.getInstance().setLoginViewType(storeRepository.getActiveStoreId(), EventConstant.LOGIN_USING_CUSTOMTAB)
            } else if (EventConstant.LOGIN_USING_WEBVIEW.equals(eventName)) {
                ReceiverSqliteHelper.getInstance().setLoginViewType(storeRepository.getActiveStoreId(), EventConstant.LOGIN_USING_WEBVIEW)
            }
        }
    }

    override fun onLoggedOut(storeUrl: String?) {
        AppLogger.traceInfo2(TAG, "Login", "!@ onLoggedOut() called from AML")
        // storeUrl is ignored. Both calls get the same LogoutState, with logout called before
        // onLogout.
        storeRepository.logout(IStoreRepository.LogoutState.dontlogOutAML)
        storeRepository.onLogout(IStoreRepository.LogoutState.dontlogOutAML)
    }

    companion object {

        /**
         * Exposed through the companion object so callers can read it without an instance.
         */
        private const val OAUTH_REDIRECT_URI = "ctxwsoidc://oidc-longlivedtoken/login"

        fun getOAuthRedirectUri(): String {
            return OAUTH_REDIRECT_URI
        }
    }
}
