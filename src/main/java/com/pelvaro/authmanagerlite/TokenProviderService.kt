/*
 * Exposes one shared AuthManager to Java callers as static methods, through JvmStatic on a Kotlin
 * object. Every method is a single call that passes its arguments through and returns
 * AuthManager's answer unchanged.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenResponseCallback
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import io.reactivex.Observable

/**
 * The static entry points of AuthManagerLite that AuthSDKImpl calls, each handed on to [AuthManager].
 */
object TokenProviderService {
    /**
     * Built on the first call to any method, with Kotlin's default synchronized lazy, so all
     * threads share one instance.
     */
    private val authManager by lazy { AuthManager() }

    @JvmStatic
    fun cleanDatabase() = authManager.clearDatabase()

    @JvmStatic
    fun getActiveStoreInfo(): Observable<StoreInfo> = authManager.getActiveStoreUrlSource()

    @JvmStatic
    fun getActiveStoreInfoFromCWALegacy(): StoreInfo = authManager.getStoreInfo()

    @JvmStatic
    fun getActiveStoreUrlAsync(callback: ActiveStoreCallback) = authManager.fetchActiveStoreUrl(callback)

    @JvmStatic
    fun getActiveStoreUrlSync(): String = authManager.getActiveStoreUrl()

    @JvmStatic
    fun getAuthTypeForStoreUrl(storeUrl: String): String = authManager.resolveAuthType(storeUrl)

    @JvmStatic
    fun getAuthTypeForStoreUrlAsync(storeUrl: String, callback: CtxStoreAuthTypeCallback) =
        authManager.loadAuthType(storeUrl, callback)

    /**
     * May be null, unlike the store url getters, which declare non-null results.
     */
    @JvmStatic
    fun getSSOTokens(storeUrl: String): String? = authManager.getStoredValue(storeUrl)

    /**
     * Leaves AuthManager's third parameter at its default; the offline variant below differs only
     * by passing false.
     */
    @JvmStatic
    fun getTokenForRequestAsync(tokenRequest: TokenRequestParams, callback: TokenResponseCallback) =
        authManager.fetchTokenAsync(tokenRequest, callback)

    @JvmStatic
    fun getTokenForRequestOfflineAsync(tokenRequest: TokenRequestParams, callback: TokenResponseCallback) =
        authManager.fetchTokenAsync(tokenRequest, callback, false)

    /**
     * The two synchronous token calls go to different AuthManager methods, fetchToken here and
     * requestToken below, and both return a Result whose type parameter is left open.
     */
    @JvmStatic
    fun getTokenForRequestSync(tokenRequest: TokenRequestParams): Result<*> = authManager.fetchToken(tokenRequest)

    @JvmStatic
    fun getTokenForRequestWithSanitizedAuthChallengeSync(tokenRequest: TokenRequestParams): Result<*> =
        authManager.requestToken(tokenRequest)

    @JvmStatic
    fun isAuthTypeSupported(authType: String): Boolean = authManager.hasAuthType(authType)

    @JvmStatic
    fun logout(storeUrl: String) = authManager.logoutStore(storeUrl)

    @JvmStatic
    fun offlineLogout(storeUrl: String) = authManager.offlineLogoutStore(storeUrl)

    @JvmStatic
    fun onAuthDomainChanged(oldAuthDomain: String) = authManager.notifyAuthDomainChanged(oldAuthDomain)

    @JvmStatic
    fun setActiveStoreUrl(storeUrl: String) = authManager.cleanStoreData(storeUrl)

    @JvmStatic
    fun setSSOTokens(ssoTokens: String): Boolean = authManager.hasSsoTokens(ssoTokens)
}
