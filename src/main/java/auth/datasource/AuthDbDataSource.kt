/*
 * Stores and looks up service tokens and URL-to-challenge mappings through a content provider,
 * with its dependencies injected by Koin. Token rows are matched on a user auth id, which the
 * user-info helper resolves from the user, the auth domain and the store URL, plus the challenge's
 * service and realm. saveServiceToken writes these rows, requestServiceToken reads and checks
 * them, and clearServiceToken deletes them. Challenge rows map a service URL to challenge JSON:
 * handleServiceChallenge writes them, loadServiceConfig reads them by exact URL, and
 * fetchServiceToken can fall back to a prefix match. A missing or unusable result reaches callers
 * as NoDataError through the returned Observable.
 */
package auth.datasource

import android.content.ContentValues
import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import userinfo.UserInfoDbHelper
import logging.Logger2
import sqlutil.PlaceholderBuilder
import auth.token.TokenResultCodes
import auth.token.TokenService
import authmanager.parse.AuthChallengeJsonParser
import sessiontype.SlotType
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.net.MalformedURLException
import java.net.URL

/**
 * Open, with protected clientDependency and open notify hooks, so a subclass can change how token
 * events are reported.
 */
internal open class AuthDbDataSource : TokenService, AMLKoinComponent {

    private val tag = "DSAuthDBDataSource"

    private val context: Context by inject()
    private val gson: Gson by inject()
    private val logger: Logger2 by inject()
    private val tokenStore: TokenResultCodes by inject()
    /**
     * findUserId returns -1 when no user matches, and every token query and delete below checks
     * for that value first.
     */
    private val dbHelper: UserInfoDbHelper by inject(named("userInfoDBHelperName"))
    private val sqlUtils: PlaceholderBuilder by inject()
    /**
     * Supplies configuration flags and receives the secondary-token events.
     */
    protected val clientDependency: IAMLClientDependency by inject(named("amlClientDependencyWrapper"))

    /**
     * Nothing runs until subscription, because Observable.create is lazy. A subscriber gets
     * exactly one Success followed by completion, or NoDataError when there is no user, no row, or
     * a token judged invalid.
     */
    override fun requestServiceToken(requestParamsInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> =
            Observable.create { subscriber ->
                with(requestParamsInternal) {
                    val authChallenge = requestParamsInternal.authChallenge
                    val findUserIdResult = dbHelper.findUserId(userInfo, authChallenge.getAuthDomain(), storeUrl)

                    if (findUserIdResult != -1) {
                        val clause = "userAuthId=? AND service=? AND realm=?"
                        // The order of the arguments must match the placeholders in the clause:
                        // user auth id, service, realm.
                        val whereArgs = arrayOf(findUserIdResult.toString(), authChallenge.servicerootHint, authChallenge.realm)

                        // The projection fixes the column order, so column 0 is tokenType and
                        // column 1 is data. Only the first matching row is used, and `use` closes
                        // the cursor on every path.
                        context.contentResolver.query(TokenContentProvider.TOKENS_URI,
                                                      arrayOf("tokenType", "data"),
                                                      clause, whereArgs, null).use { cursor ->

                            if (cursor == null || !cursor.moveToFirst()) {
                                logger.debug(tag, "!@ No token in db...")
                                notifySecondaryTokenNotObtained()
                                subscriber.onError(NoDataError())
                            } else {
                                val tokenType = cursor.getString(0)
                                // The data column holds the Gson JSON that saveServiceToken wrote.
                                val requestTokenResponse = gson.fromJson(cursor.getString(1), RequestTokenResponse::class.java)

                                // With the expiry flag on, a stored primary token only has to be non-empty
                                val isTokenValid = if(clientDependency.getConfiguration("RFANDROID-13760-token-expiry", false) as Boolean && tokenType == SlotType.PRIMARY.code){
                                    // A non-empty string is enough here, so a primary token that
                                    // isTokenValid() would reject is still served. Non-primary
                                    // tokens, or any token when the flag is off or missing (the
                                    // default is false), go through isTokenValid().
                                    requestTokenResponse.token.isNotEmpty()
                                } else{
                                    requestTokenResponse.isTokenValid()
                                }

                                if (isTokenValid) {
                                    logger.debug(tag, "!@ Found valid token in db ...")
                                    subscriber.onNext(Result.Success(requestTokenResponse))
                                    // The obtained event fires after the value is delivered and
                                    // before completion.
                                    notifySecondaryTokenObtained()
                                    subscriber.onComplete()
                                } else {
                                    logger.debug(tag, "!@ db token expired, invalidating cache for key ${authChallenge.realm}.")
                                    // Only primary tokens are passed to the token status check
                                    // before they are deleted.
                                    if(tokenType == SlotType.PRIMARY.code) tokenStore.checkTokenStatus(requestTokenResponse)
                                    // Deletes the rejected row with the same user, service and
                                    // realm match, so the next request misses instead of reading
                                    // it again.
                                    clearServiceToken(this)
                                    notifySecondaryTokenNotObtained()
                                    subscriber.onError(NoDataError())
                                }
                            }
                        }
                    } else {
                        logger.debug(tag, "!@ No user associated in db...")
                        notifySecondaryTokenNotObtained()
                        subscriber.onError(NoDataError())
                    }
                }
            }

    /**
     * Looks up the user auth id again and deletes every token row that matches service and realm.
     * For an unknown user it deletes nothing and logs 0 rows.
     */
    override fun clearServiceToken(requestParamsInternal: RequestParamInternal) {
        with(requestParamsInternal) {
            val authChallenge = requestParamsInternal.authChallenge
            val findUserIdResult = dbHelper.findUserId(userInfo, authChallenge.getAuthDomain(), storeUrl)
            val deleted =
                    if (findUserIdResult != -1) {
                        val clause = "userAuthId=? AND service=? AND realm=?"
                        val whereArgs = arrayOf(findUserIdResult.toString(), authChallenge.servicerootHint, authChallenge.realm)
                        context.contentResolver.delete(TokenContentProvider.TOKENS_URI, clause, whereArgs)
                    } else {
                        0
                    }
            logger.debug(tag, "!@ discarded token for ${authChallenge.realm} deleted rows $deleted ")
        }
    }

    /**
     * Inserts one row with the user, auth domain and store URL, rather than the resolved auth id,
     * and marks both the user and the store active with "1".
     */
    override fun saveServiceToken(requestParamsInternal: RequestParamInternal,
                                  requestTokenResponse: RequestTokenResponse) {
        with(requestParamsInternal) {
            val values = ContentValues()
            val jsonResponse = gson.toJson(requestTokenResponse)
            val authChallenge = requestParamsInternal.authChallenge
            val authChallengeJson = gson.toJson(authChallenge)

            values.put("userId", userInfo)
            values.put("authDomain", requestParamsInternal.authChallenge.getAuthDomain())
            values.put("storeUrl", storeUrl)
            values.put("isActiveUser", "1")
            values.put("isActiveStore", "1")
            values.put("service", authChallenge.servicerootHint)
            // oldAuthDomain is stored as null when there is no old challenge.
            values.put("oldAuthDomain", oldAuthChallenge?.getAuthDomain())
            values.put("tokenType", tokenType.code)
            values.put("realm", authChallenge.realm)
            values.put("challenge", authChallengeJson)
            // This JSON is what requestServiceToken later turns back into a RequestTokenResponse.
            values.put("data", jsonResponse)

            val uri = context.contentResolver.insert(TokenContentProvider.TOKENS_URI, values)
            // The id is logged as null if the insert returned no Uri.
            val id = uri?.lastPathSegment
            logger.debug(tag, "!@ saved token for ${authChallenge.realm} path $id ")
        }
    }

    /**
     * Fallback lookup: it removes the query from the URL and takes the newest stored challenge
     * whose URL starts with what remains. Every failure becomes NoDataError.
     */
    private fun createLikelyChallengeSingle(serviceUrl: String): Observable<AuthChallenge> {
        logger.info(tag, "Inside resolveAuthChallengeForUrlUsingLikelyApproach, Url : $serviceUrl")
        return Observable.create { subscriber ->
            val url: URL
            try {
                url = URL(serviceUrl)
            } catch (mue: MalformedURLException) {
                logger.debug(tag, "!@ Got MalformedURLException while making URL")
                subscriber.onError(NoDataError())
                return@create
            }
            // Only URLs that have a query string are tried; any other URL fails straight away.
            if (url.query == null) {
                logger.info(tag, "!@Returning NoDataError() from resolveAuthChallenge with likely approach " +
                        "as query NULL for  Url : $serviceUrl")
                subscriber.onError(NoDataError())
                return@create
            }
            val protocol = url.protocol
            val authority = url.authority
            val path = url.path

            val clause = "serviceUrl LIKE ? "

            val resourceUrl: String
            if (path != null) {
                resourceUrl = protocol + "://" + authority + path
            } else {
                resourceUrl = "$protocol://$authority"
            }

            // Newest stored challenge whose service URL starts with the URL without its query
            val whereArgs = arrayOf("$resourceUrl%")
            // "_id DESC" puts the row with the highest id first. The projection is null, so column
            // 0 is whatever the provider lists first, and it is read as challenge JSON.
            context.contentResolver.query(TokenContentProvider.URL_CHALLENGE_URI, null, clause, whereArgs, "_id DESC").use { cursor ->
                if (cursor == null || !cursor.moveToFirst()) {
                    logger.debug(tag, "!@ Auth Challenge not found in db using likely approach")
                    subscriber.onError(NoDataError())
                } else {
                    try {
                        val authChallengeJson = cursor.getString(0)
                        // Both parse failures and validation failures are turned into NoDataError.
                        val authChallenge = AuthChallengeJsonParser(authChallengeJson).parseAndValidate()
                        logger.debug(tag, "!@Auth Challenge found in db using likely approach")
                        subscriber.onNext(authChallenge)
                        subscriber.onComplete()
                    } catch (e: JsonSyntaxException) {
                        logger.error(tag, "!@ Parsing authchallenge from db failed using likely approach")
                        subscriber.onError(NoDataError())
                    } catch (ace: AuthChallengeException) {
                        logger.error(tag, "!@ Auth challenge not valid using likely approach")
                        subscriber.onError(NoDataError())
                    }
                }
            }
        }
    }

    /**
     * Tries an exact URL lookup first. Only a NoDataError, and only when useLikelyToken is set,
     * falls back to the prefix lookup; other errors pass through unchanged. A NoDataError from the
     * fallback also reaches the caller.
     */
    override fun fetchServiceToken(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
        val url = tokenRequest.url.toString()
        return loadServiceConfig(url)
                .onErrorResumeNext { throwable: Throwable ->
                    if (throwable is NoDataError && tokenRequest.useLikelyToken) {
                        createLikelyChallengeSingle(url)
                    } else {
                        Observable.error(throwable)
                    }
                }
    }

    /**
     * Exact match on serviceUrl with no sort order, so when several rows match, the provider's
     * default order decides which one is used.
     */
    override fun loadServiceConfig(serviceUrl: String): Observable<AuthChallenge> =
            Observable.create { subscriber ->
                val clause = "serviceUrl = ? "
                val whereArgs = arrayOf(serviceUrl)
                // As in the fallback, the projection is null and column 0 is read as the challenge
                // JSON.
                context.contentResolver.query(TokenContentProvider.URL_CHALLENGE_URI, null, clause, whereArgs, null).use { cursor ->
                    if (cursor == null || !cursor.moveToFirst()) {
                        logger.debug(tag, "!@ Auth Challenge not found in db")
                        subscriber.onError(NoDataError())
                    } else {
                        try {
                            val authChallengeJson = cursor.getString(0)
                            val authChallenge = AuthChallengeJsonParser(authChallengeJson).parseAndValidate()
                            logger.debug(tag, "!@ Auth Challenge found in db")
                            subscriber.onNext(authChallenge)
                            subscriber.onComplete()
                        } catch (e: JsonSyntaxException) {
                            logger.error(tag, "!@ Parsing authchallenge from db failed")
                            subscriber.onError(NoDataError())
                        } catch (ace: AuthChallengeException) {
                            logger.error(tag, "!@ Auth challenge not valid")
                            subscriber.onError(NoDataError())
                        }
                    }
                }
            }

    /**
     * Stores the challenge as Gson JSON under its service URL, which is where loadServiceConfig
     * and the prefix fallback read it.
     */
    override fun handleServiceChallenge(urlChallengeParamInternal: UrlChallengeParamInternal) {
        val values = ContentValues()
        values.put("serviceUrl", urlChallengeParamInternal.serviceUrl)
        values.put("challenge", gson.toJson(urlChallengeParamInternal.authChallenge))
        // If contentResolver were null, no insert is made and the logged id is null.
        val uri = context.contentResolver?.insert(TokenContentProvider.URL_CHALLENGE_URI, values)
        val id = uri?.lastPathSegment
        logger.debug(tag, "!@ saved authChallenge, path $id ")
    }

    /**
     * Deletes every token row that belongs to any user auth id under storeUrl. Challenge rows are
     * not touched.
     */
    override fun removeServiceConfig(storeUrl: String) {
        val contentUri = TokenContentProvider.TOKENS_URI

        val activeTenantIds = dbHelper.getUserAuthIds(storeUrl)
        // The placeholder list is built from activeTenantIds.size, so it lines up one-to-one with
        // selectionArgs.
        val where = "userAuthId IN (" + sqlUtils.buildPlaceholders(activeTenantIds.size) + ")"
        val selectionArgs = activeTenantIds.toTypedArray()
        // With no ids, the delete is skipped and only a message is logged.
        if (activeTenantIds.size > 0) {
            val resolver = context.contentResolver
            val deleted = resolver.delete(contentUri, where, selectionArgs)
            logger.debug(tag, "!@ discarded tokens for $storeUrl deleted rows $deleted ")
        } else {
            logger.debug(tag, "!@ no valid entry found for  $storeUrl")
        }

    }

    /**
     * requestServiceToken calls this on every failure path, just before it sends NoDataError.
     */
    open fun notifySecondaryTokenNotObtained() {
        clientDependency.onEvent(EventConstant.SECONDARY_TOKEN_NOT_OBTAINED)
    }

    /**
     * Called only after a valid token has been delivered to the subscriber.
     */
    open fun notifySecondaryTokenObtained() {
        clientDependency.onEvent(EventConstant.SECONDARY_TOKEN_OBTAINED)
    }
}
