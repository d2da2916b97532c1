/*
 * Stores and reads OAuth tokens through the token content provider's OIDC URI, keeping each token
 * as Gson JSON in a "data" column. Loading first resolves the user's auth id through the user info
 * helper, then queries by that id, scope and client id, and emits the token from the first
 * matching row or a NoDataError. Deleting and existence checks both turn a store URL into its auth
 * ids and build an IN clause with one placeholder per id, skipping the provider call when there
 * are no ids. Refreshing is not handled here.
 */
package app.auth

import android.content.ContentValues
import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.google.gson.Gson
import io.reactivex.Observable
import logging.Logger2
import org.koin.core.inject
import org.koin.core.qualifier.named
import sqlutil.PlaceholderBuilder
import app.tokenstore.TokenDataSource
import userinfo.UserInfoDbHelper

/**
 * Fetches access token from db
 */
internal class AccessTokenDbDataSource : TokenDataSource, AMLKoinComponent {
    private val tag = "AccessTokenDbDataSource"
    private val context: Context by inject()
    private val gson: Gson by inject()
    private val logger: Logger2 by inject()
    private val userInfoDbHelper: UserInfoDbHelper by inject(named("userInfoDBHelperName"))
    private val placeholderBuilder: PlaceholderBuilder by inject()

    override fun loadToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        return queryTokenSingle(tokenEndpointRefreshQueryParams)
    }

    override fun refreshToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        // The database source cannot refresh tokens, so every call throws
        // UnsupportedOperationException.
        throw UnsupportedOperationException()
    }

    override fun saveToken(oidcDbParam: OIDCDbDataParams) {
        val values = ContentValues()
        val encoded = gson.toJson(oidcDbParam.oAuthToken)
        values.put("userId", oidcDbParam.userId)
        values.put("authDomain", oidcDbParam.authDomain)
        // The storeUrl column and both active flags are written only for a non-empty store URL;
        // with an empty URL those columns are left out of the insert entirely.
        if (oidcDbParam.storeUrl.length > 0) {
            values.put("storeUrl", oidcDbParam.storeUrl)
            values.put("isActiveUser", 1)
            values.put("isActiveStore", 1)
        }
        values.put("data", encoded)
        values.put("clientId", oidcDbParam.clientId)
        values.put("scope", oidcDbParam.scope)

        // insert returns the new row's Uri or null, so path is null when the provider returns no
        // Uri, and it is logged that way.
        val returnUri = context.contentResolver.insert(TokenContentProvider.OIDC_URI, values)
        val path = returnUri?.getLastPathSegment()
        // Only the lengths of the access and refresh tokens are logged, never their values.
        logger.log(
            tag,
            "!@ saved data for " + oidcDbParam.authDomain + " path $path with size a: " + oidcDbParam.oAuthToken.accessToken.length + ", r: " + oidcDbParam.oAuthToken.refreshToken.length
        )
    }

    private fun queryTokenSingle(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        // The query runs on subscription, not when this method is called, and each new subscriber
        // queries the provider again.
        return Observable.create<OAuthToken> { emitter ->

            val projection: Array<String>? = null

            val selectionArgs: Array<String>
            // The argument order must match the three placeholders in the selection: the resolved
            // auth id as a string, then scope, then client id.
            selectionArgs = arrayOf(
                userInfoDbHelper.findUserId(
                    tokenEndpointRefreshQueryParams.userId,
                    tokenEndpointRefreshQueryParams.ctxAuthDomain,
                    tokenEndpointRefreshQueryParams.storeUrl
                ).toString(),
                tokenEndpointRefreshQueryParams.oidcConfiguration.scope,
                tokenEndpointRefreshQueryParams.oidcConfiguration.athenaClientID
            )
            val selection = "userAuthId=? AND scope=? AND clientId =?"
            val cursor = context!!.contentResolver.query(
                TokenContentProvider.OIDC_URI,
                projection,
                selection,
                selectionArgs,
                null
            )

            if (cursor != null) {
                cursor.use {

                    // Only the first matching row is used; any further rows for the same id, scope
                    // and client id are ignored.
                    if (cursor.moveToFirst()) {
                        // With a null projection, column 0 is whatever column the provider returns
                        // first, and it is parsed here as the JSON token.
                        val encoded = cursor.getString(0)
                        val token = gson.fromJson(
                            encoded,
                            OAuthToken::class.java
                        )
                        logger.log(
                            tag,
                            "!@ Found data in db size: a: " + token.accessToken.length + ", r: " + token.refreshToken.length
                        )
                        emitter.onNext(token)
                        emitter.onComplete()
                        // Returning here stops the lambda from falling through to the NoDataError
                        // below after the emitter has already completed.
                        return@create
                    }
                }
            }

            // Reached both when the provider returns a null cursor and when the cursor has no
            // rows.
            logger.log(tag, "!@ No data in db...")
            emitter.onError(NoDataError())
        }
    }

    override fun deleteTokens(storeUrl: String) {

        val authIds = userInfoDbHelper.getUserAuthIds(storeUrl)
        // The placeholder count comes from authIds.size, so each auth id binds to exactly one
        // placeholder; for example three ids need three selection arguments.
        val selection = "userAuthId IN (" + placeholderBuilder.buildPlaceholders(
            authIds.size
        ) + ")"
        val selectionArgs: Array<String>

        selectionArgs = authIds.toTypedArray()
        // With no auth ids for the store, the provider is never called and only a log line is
        // written.
        if (selectionArgs.size > 0) {
            val numDeletedRows = context!!.contentResolver.delete(
                TokenContentProvider.OIDC_URI,
                selection,
                selectionArgs
            )
            logger.log(
                tag,
                "!@ discarded tokens for $storeUrl deleted rows $numDeletedRows in oidc "
            )
        } else {
            logger.log(tag, "!@ no valid entry found for  $storeUrl in oidc")
        }
    }

    /**
     * Returns true only when at least one provider row matches any auth id of the store; no ids, a
     * null cursor or zero rows all give false.
     */
    override fun hasTokenForStore(storeUrl: String): Boolean {
        var hasEntry = false

        val projection: Array<String>? = null

        val authIds = userInfoDbHelper.getUserAuthIds(storeUrl)
        val selection = "userAuthId IN (" + placeholderBuilder.buildPlaceholders(
            authIds.size
        ) + ")"
        val selectionArgs: Array<String>

        selectionArgs = authIds.toTypedArray()

        if (selectionArgs.size > 0) {
            val cursor = context.contentResolver.query(
                TokenContentProvider.OIDC_URI,
                projection,
                selection,
                selectionArgs,
                null
            )

            if (cursor != null) {
                cursor.use {

                    hasEntry = cursor.count > 0

                }

            }
        } else {
            logger.log(tag, "!@ no valid entry found for  $storeUrl in oidc")
        }
        return hasEntry
    }
}
