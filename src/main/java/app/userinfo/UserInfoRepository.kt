/*
 * Resolves the active store by reading the database source first and falling back to the IPC
 * source when that stream errors. For the URL, an IPC failure then becomes an empty string instead
 * of an error. It also imports SSO tokens from a JSON string. The outer object is parsed, then its
 * challenge and primary token are parsed from their own nested JSON, and the primary token is
 * stored with PRIMARY-slot parameters. An optional OAuth token is parsed and stored only after the
 * primary save succeeds. Parse failures are logged and turn into false or a skipped step rather
 * than thrown exceptions.
 */
package app.userinfo

import app.auth.RefreshTokenRepository
import auth.token.OidcTokenSource
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.SSOTokens
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import datasource.UserInfoDataSource
import logging.Logger
import org.koin.core.qualifier.named
import io.reactivex.Observable
import sessiontype.SlotType
import userinfo.UserInfoRepository as SsoTokenRepository
import java.net.MalformedURLException
import java.net.URL

class UserInfoRepository : SsoTokenRepository, AMLKoinComponent {

    private val tag = "UserInfoRepository"

    /**
     * The two UserInfoDataSource fields differ only by their Koin qualifier, which picks the
     * database or IPC implementation.
     */
    private val dbDataSource: UserInfoDataSource by getKoin().inject(named("userInfoDbDataSourceName"))

    private val ipcDataSource: UserInfoDataSource by getKoin().inject(named("userInfoIpcDataSourceName"))

    private val gson: Gson by getKoin().inject()

    private val tokenStore: OidcTokenSource by getKoin().inject()

    private val oAuthTokenStore: RefreshTokenRepository by getKoin().inject()

    private val logger: Logger by getKoin().inject()


    override fun getActiveStoreUrl(): Observable<String> {
        return getActiveStoreUrlWithFallback()
    }

    fun getActiveStoreUrlWithFallback(): Observable<String> {
        // Any error from the database stream triggers the IPC lookup. For example, if the database
        // fails and no trusted app answers, the subscriber receives "" and a normal completion.
        return dbDataSource.getActiveStoreUrl()
            .onErrorResumeNext { error: Throwable -> getIpcActiveStoreUrlWithFallback() }
    }

    fun getIpcActiveStoreUrlWithFallback(): Observable<String> {
        // Because of EmptyStringFallback, IPC failures reach callers as "" rather than as errors,
        // so callers must treat "" as no store.
        return ipcDataSource.getActiveStoreUrl()
            .onErrorResumeNext(EmptyStringFallback)
    }

    override fun getStoredValue(storeUrl: String): String? {
        return dbDataSource.fetchStoreUrl(storeUrl)
    }

    override fun cleanStoreData(url: String) {
        dbDataSource.saveStoreUrl(url)
    }

    override fun getActiveStoreUrlSource(): Observable<StoreInfo> {
        // Unlike the URL path, an IPC failure here is passed on to the subscriber, for example
        // NoDataError when no trusted app answers.
        return dbDataSource.getActiveStoreInfo()
            .onErrorResumeNext { _: Throwable -> ipcDataSource.getActiveStoreInfo() }
    }

    override fun getStoreInfo(): StoreInfo {
        // Goes straight to the IPC source, skipping the database.
        return ipcDataSource.getStoreInfo();
    }

    override fun hasSsoTokens(ssoTokensString: String): Boolean {
        val ssoTokens: SSOTokens? = try {
            gson.fromJson(ssoTokensString, SSOTokens::class.java)
        } catch (e: JsonSyntaxException) {
            @Suppress("SwallowedException")
            logger.error(tag, "!@ jsonSyntaxException while parsing ssoTokens")
            return false
        }
        // A null parse result, such as Gson returns for empty input, yields false.
        return ssoTokens?.let { processSsoTokens(it) } ?: false
    }

    private fun processSsoTokens(ssoTokens: SSOTokens): Boolean {
        val authChallenge: AuthChallenge? = try {
            gson.fromJson(ssoTokens.challenge, AuthChallenge::class.java)
        } catch (e: JsonSyntaxException) {
            @Suppress("SwallowedException")
            logger.error(tag, "!@ jsonSyntaxException while parsing authChallenge")
            return false
        };
        // A null challenge skips saving and makes the whole import return false.
        val primaryTokenSaved = authChallenge?.let { savePrimaryToken(it, ssoTokens) } ?: false
        // The result depends only on the primary token
        if (primaryTokenSaved && ssoTokens.oauthToken.isNotEmpty()) {
            parseOAuthToken(ssoTokens)
        }
        return primaryTokenSaved
    }

    private fun savePrimaryToken(authChallenge: AuthChallenge, ssoTokens: SSOTokens): Boolean {
        // Building the params first means a malformed serviceUrl rejects the import before the
        // primary token is parsed. The fifth argument is null and the slot is fixed to PRIMARY.
        val requestParamsInternal: RequestParamInternal = try {
            RequestParamInternal(
                URL(ssoTokens.serviceUrl),
                ssoTokens.storeUrl,
                authChallenge,
                ssoTokens.userId,
                null,
                SlotType.PRIMARY
            )
        } catch (e: MalformedURLException) {
            @Suppress("SwallowedException")
            logger.error(tag, "!@ malformedUrlException while parsing ssoTokens for serviceUrl")
            return false;
        }
        val primaryToken: RequestTokenResponse? = try {
            gson.fromJson(ssoTokens.primaryToken, RequestTokenResponse::class.java)
        } catch (e: JsonSyntaxException) {
            @Suppress("SwallowedException")
            logger.error(tag, "!@ jsonSyntaxException while parsing primary token")
            return false
        }
        // A null token gives false; otherwise storePrimaryToken decides the result.
        return primaryToken?.let { storePrimaryToken(requestParamsInternal, it) } ?: false
    }

    private fun storePrimaryToken(
        requestParamsInternal: RequestParamInternal,
        primaryToken: RequestTokenResponse
    ): Boolean {
        logger.info(tag, "Saving primary token from SSOTokensString")
        tokenStore.storeOidcToken(requestParamsInternal, primaryToken)
        // True is returned once storeOidcToken returns; any exception it throws is not caught here
        // and propagates out of hasSsoTokens.
        return true
    }

    private fun parseOAuthToken(ssoTokens: SSOTokens) {
        val oAuthToken: OAuthToken? = try {
            gson.fromJson(ssoTokens.oauthToken, OAuthToken::class.java)
        } catch (e: JsonSyntaxException) {
            @Suppress("SwallowedException")
            logger.error(tag, "!@ jsonSyntaxException while parsing oAuth token")
            // A malformed OAuth token is logged and dropped, while the already saved primary token
            // stays in place.
            null
        }
        oAuthToken?.let { storeOAuthToken(it, ssoTokens) }
    }

    private fun storeOAuthToken(it: OAuthToken, ssoTokens: SSOTokens) {
        // Pairs the parsed token with the user, store, domain, client and scope fields taken from
        // the same SSOTokens object.
        val params = OIDCDbDataParams(
            ssoTokens.userId,
            ssoTokens.storeUrl,
            ssoTokens.authDomain,
            ssoTokens.clientId,
            ssoTokens.scope,
            it
        )
        logger.info(tag, "Saving oAuth token from SSOTokensString")
        oAuthTokenStore.storeOidcParams(params)
    }

}
