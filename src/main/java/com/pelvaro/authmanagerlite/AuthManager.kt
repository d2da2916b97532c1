package com.pelvaro.authmanagerlite

import io.reactivex.Scheduler
import app.auth.RefreshTokenRepository
import auth.token.TokenRequestSource
import auth.tokennetwork.ChallengeResolver
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenResponseCallback
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.sso.AuthDomainChangedService
import com.pelvaro.authmanagerlite.sso.CleanDatabaseService
import com.pelvaro.authmanagerlite.sso.LogoutService
import com.pelvaro.authmanagerlite.sso.OfflineLogoutService
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import java.net.MalformedURLException
import java.net.URL
import org.koin.core.inject
import org.koin.core.qualifier.named
import userinfo.UserInfoRepository

internal class AuthManager: AMLKoinComponent {
    private val scheduler: Scheduler by inject(named("schedulerIO"))
    private val retrofitFactory: ChallengeResolver by inject()
    private val tokenRequestSource: TokenRequestSource by inject()
    private val userInfoRepository: UserInfoRepository by inject(named("userInfoRepositoryName"))
    private val authTypeResolver: AuthTypeResolver by inject()
    private val storeRepository: RefreshTokenRepository by inject()

    fun clearDatabase() {
        CleanDatabaseService.clearDataBase()
    }

    fun getActiveStoreUrlSource() = userInfoRepository.getActiveStoreUrlSource()

    fun getStoreInfo(): StoreInfo = userInfoRepository.getStoreInfo()

    fun getActiveStoreUrl(): String = userInfoRepository.getActiveStoreUrl().blockingFirst()

    fun hasSsoTokens(ssoTokens: String) = userInfoRepository.hasSsoTokens(ssoTokens)

    fun fetchActiveStoreUrl(activeStoreCallback: ActiveStoreCallback) {
        userInfoRepository.getActiveStoreUrl()
            .subscribeOn(scheduler)
            .subscribe({ url ->
                activeStoreCallback.onStoreUrlFetchResponse(url)
            }, {
                // Any fetch error reaches the callback as an empty string, so callers must treat
                // "" as no active store.
                activeStoreCallback.onStoreUrlFetchResponse("")
            })
    }

    private fun setBaseUrlFromString(storeUrl: String) {
        try {
            val url = URL(storeUrl)
            setRetrofitBaseUrlIfAbsent(url)
        } catch (e: MalformedURLException) {
            // A malformed store URL still sets a base URL, so the logout below can run instead of
            // failing on an unset property.
            setRetrofitBaseUrlIfAbsent(URL("https://www.vendor.example"))
        }
    }

    fun getStoredValue(storeUrl: String): String = userInfoRepository.getStoredValue(storeUrl)

    fun hasAuthType(type: String): Boolean = authTypeResolver.isCipdsAuth(type)

    fun isStoreLoggedIn(storeUrl: String): Boolean = storeRepository.hasOidcConfig(storeUrl)

    fun logoutStore(storeUrl: String) {
        // The base URL must be set before the logout call, which relies on it when no token
        // request has set it yet.
        setBaseUrlFromString(storeUrl)
        LogoutService.logoutStore(storeUrl)
    }

    fun offlineLogoutStore(storeUrl: String) {
        setBaseUrlFromString(storeUrl)
        OfflineLogoutService.offlineLogoutStore(storeUrl)
    }

    fun notifyAuthDomainChanged(oldAuthDomain: String) {
        AuthDomainChangedService.notifyAuthDomainChanged(oldAuthDomain)
    }

    fun cleanStoreData(storeUrl: String) {
        // Fire-and-forget on the IO scheduler; failures are not reported back to the caller.
        io.reactivex.Completable.create { userInfoRepository.cleanStoreData(storeUrl) }
            .subscribeOn(scheduler)
            .subscribe()
    }

    fun resolveAuthType(url: String): String = authTypeResolver.resolveAuthType(url)

    fun requestToken(tokenRequest: TokenRequestParams): Result {
        // Setting the base URL first means a token request works even when it is the first network
        // call.
        setRetrofitBaseUrlIfAbsent(tokenRequest.url)
        // Blocks the calling thread until the token result arrives.
        return tokenRequestSource.getDefaultToken(tokenRequest).blockingFirst()
    }

    fun loadAuthType(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) {
        authTypeResolver.requestAuthType(url,ctxStoreAuthTypeCallback)
    }

    /**
     * shouldUpdateCache defaults to true; fetchToken passes no flag, so it relies on the source's
     * own default.
     */
    fun fetchTokenAsync(tokenRequest: TokenRequestParams, tokenResponseCallback: TokenResponseCallback, shouldUpdateCache: Boolean = true) {
        setRetrofitBaseUrlIfAbsent(tokenRequest.url)
        tokenRequestSource.getTokenForRequest(tokenRequest, shouldUpdateCache)
            .subscribeOn(scheduler)
            .subscribe({token ->
                tokenResponseCallback.onTokenFetchResponse(token)
            }, {
                // Errors are wrapped in Result.Failure so the callback is always invoked, whether
                // the fetch succeeds or fails.
                tokenResponseCallback.onTokenFetchResponse(Result.Failure(it))
            })
    }

    fun fetchToken(tokenRequest: TokenRequestParams): Result {
        setRetrofitBaseUrlIfAbsent(tokenRequest.url)
        return tokenRequestSource.getTokenForRequest(tokenRequest).blockingFirst()
    }

    // Stores the Retrofit base URL derived from the given URL unless one is already set.
    private fun setRetrofitBaseUrlIfAbsent(url: URL) {
        // Only the first URL seen decides the base URL; later stores with different hosts keep
        // using it until the property is cleared elsewhere.
        if (getProperty<String>("retrofitBaseUrl") != null)
            return

        setProperty("retrofitBaseUrl", retrofitFactory.resolveBaseUrl(url))
    }
}
