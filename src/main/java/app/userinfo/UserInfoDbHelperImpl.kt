/*
 * Reads and changes stored user, store, auth domain and token records by sending selection strings
 * and arguments to the TokenContentProvider URIs through the app's ContentResolver. Most lookups
 * first resolve the active user auth ids for a store URL with queryUserAuthIds, then use the first
 * id to look up OIDC refresh data, auth domain rows or request tokens. Stored JSON is turned into
 * model objects with Gson, and SSO token columns are packed back into a JSON string. Dependencies
 * come from Koin lazily, so none is resolved until a method first uses it.
 */
package app.userinfo

import android.content.ContentValues
import android.content.Context
import android.net.Uri

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.SSOTokens
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.AUTH_DOMAIN_CHANGED_URI
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.CLEAN_DATABASE_URI
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.LOGOUT_URI
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.OIDC_URI
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.SSO_TOKENS_URI
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.TOKENS_URI
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.USER_AUTH_DOMAIN_NO_USER_URI
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.USER_AUTH_DOMAIN_URI
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.USER_INFO_GET_ACTIVE_STORE_URI
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.USER_INFO_UPDATE_ACTIVE_STORE_URI
import com.pelvaro.authmanagerlite.sso.TokenContentProvider.Companion.USER_INFO_URI
import com.google.gson.Gson

import app.security2.TokenJobScheduler
import sessiontype.SlotType
import logging.Logger2
import sqlutil.PlaceholderBuilder
import userinfo.UserInfoDbHelper

import org.koin.core.inject

/*
 * Implements UserInfoDbHelper on top of the TokenContentProvider tables
 * (user info, auth domains, OIDC tokens, SSO tokens and request tokens).
 */

class UserInfoDbHelperImpl : UserInfoDbHelper, AMLKoinComponent {

    private val logTag : String = "UserInfoDbOperationHelperImpl"
    /**
     * Each dependency is a Koin lazy delegate; the getters below read its value, so the injected
     * instance is resolved on first access and then reused.
     */
    private val contextLazy : Lazy<Context> = inject()
    private val loggerLazy :Lazy<Logger2> = inject()
    private val gsonLazy : Lazy<Gson> = inject()
    private val queryBuilderLazy : Lazy<PlaceholderBuilder> = inject()
    private val tokenCacheLazy : Lazy<TokenJobScheduler> = inject()

    private val context : Context get() = contextLazy.value
    private val gson : Gson get() = gsonLazy.value
    private val logger : Logger2 get() = loggerLazy.value
    private val tokenCache : TokenJobScheduler get() = tokenCacheLazy.value
    private val queryBuilder : PlaceholderBuilder get() = queryBuilderLazy.value

    override fun getActiveStoreUrl():String? {
        var storeUrl: String? = null
        val whereClause = "isActiveUser =? AND isActiveStore =?"
        val whereArgs = arrayOf(IS_ACTIVE, IS_ACTIVE)
        // The loop overwrites storeUrl on every row, so with several matches the first column of
        // the last row wins; with no rows or a null cursor the result stays null.
        context.contentResolver.query(USER_INFO_GET_ACTIVE_STORE_URI, null, whereClause, whereArgs, null).use { cursor ->
            while (cursor != null && cursor.moveToNext()) {
                storeUrl = cursor.getString(0)
            }
        }
        return storeUrl
    }

    override fun cleanDatabase(): Int {
        val whereArgs: Array<String>? = null
        val whereClause: String? = null
        // Both the selection and its arguments are null, so the provider alone decides which rows
        // this URI clears; the returned count is whatever the provider reports.
        return context.contentResolver.delete(CLEAN_DATABASE_URI, whereClause, whereArgs)
    }

    override fun getUserAuthIds(storeUrl: String) =
        queryUserAuthIds(storeUrl, true)

    /**
     * Ids come back in the provider's order, and callers such as getRefreshToken take only index
     * 0, so that order decides which user is used when a store has several.
     */
    private fun queryUserAuthIds(storeUrl: String, isActiveUser: Boolean): ArrayList<String> {
        val whereClause = "storeUrl =? AND isActiveUser =?"
        val whereArgs = arrayOf(storeUrl, if (isActiveUser) IS_ACTIVE else IS_NOT_ACTIVE)
        val userAuthIds = ArrayList<String>()
        context.contentResolver.query(USER_INFO_URI, arrayOf("userAuthId"), whereClause, whereArgs, null).use { cursor ->
            while (cursor != null && cursor.moveToNext()) {
                // The column is read as an Int and turned into a String so the ids can go straight
                // into selection argument arrays, which take only strings.
                userAuthIds.add(cursor.getInt(0).toString())
            }
        }
        return userAuthIds
    }

    /**
     * Every row for the store URL gets the same flag, since the selection matches on storeUrl
     * alone.
     */
    private fun setActiveStore(storeUrl: String, isActive: Boolean) {
        val whereClause = "storeUrl =? "
        val whereArgs = arrayOf(storeUrl)
        val values = ContentValues()
        values.put("isActiveStore", if (isActive) IS_ACTIVE else IS_NOT_ACTIVE)
        context.contentResolver.update(USER_INFO_UPDATE_ACTIVE_STORE_URI, values, whereClause, whereArgs)
    }

    override fun getRefreshToken(storeUrl: String, oidcClientId: String, oidcScope: String): String? {
        var refreshToken: String? = null
        // Only the first active user of the store is looked at; with no active user no query is
        // made and null is returned.
        val userAuthIds = queryUserAuthIds(storeUrl, true)
        if (userAuthIds.size > 0) {
            val userAuthId = userAuthIds[0]
            val whereClause = "userAuthId=? AND scope=? AND clientId =?"
            val whereArgs = arrayOf(userAuthId, oidcScope, oidcClientId)
            context.contentResolver.query(OIDC_URI, null, whereClause, whereArgs, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 0 of the first matching row is JSON for an OAuthToken, and only its
                    // refreshToken field is returned.
                    val parsedRefreshToken = gson.fromJson(cursor.getString(0), OAuthToken::class.java)
                    logger.log(logTag, "!@ Found valid refresh data in db ...")
                    refreshToken = parsedRefreshToken.refreshToken
                } else {
                    logger.log(logTag, "!@ No data in db...")
                }
            }
        }
        return refreshToken
    }

    override fun findUserId(userId: String?, authDomain: String, storeUrl: String): Int {
        var userAuthId: Int = -1

        // A null, empty or whitespace-only userId takes the second branch, so the userId!! in the
        // first branch cannot meet null.
        val userIdEmpty = userId.isNullOrBlank()
        val (whereArgs: Array<String>, whereClause: String, contentUri: Uri) = if (!userIdEmpty) {
            // Search using <userId + authDomain>
            Triple(arrayOf(userId!!, authDomain), "userId=? AND authDomain =?", USER_AUTH_DOMAIN_URI)
        } else {
            // Search using <authDomain> among the store's active user auth ids
            val activeUserAuthIds: ArrayList<String> = queryUserAuthIds(storeUrl, true)
            // The placeholder count equals the number of active ids, so the IN list matches wArgs;
            // with ids 4 and 9, wArgs becomes [authDomain, "4", "9"].
            val question = queryBuilder.buildPlaceholders(activeUserAuthIds.size)
            val wClause = "authDomain =? AND _id IN ($question)"
            val wArgs = arrayOf(authDomain) + activeUserAuthIds
            Triple(wArgs, wClause, USER_AUTH_DOMAIN_NO_USER_URI)
        }

        context.contentResolver.query(contentUri, null, whereClause, whereArgs, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                logger.log(logTag, "!@ Found valid user in db ...")
                userAuthId = cursor.getInt(0)
            } else {
                logger.log(logTag, "!@ No user in db.")
            }
        }
        // -1 means no matching row; otherwise it is the integer in column 0 of the first row.
        return userAuthId
    }

    override fun getAuthDomain(storeUrl: String): String? {
        var authDomain: String? = null
        val userAuthIds = queryUserAuthIds(storeUrl, true)
        if (userAuthIds.size > 0) {
            val userAuthId = userAuthIds[0]
            val whereClause = "_id =? "
            val whereArgs = arrayOf(userAuthId)
            context.contentResolver.query(USER_AUTH_DOMAIN_URI, null, whereClause, whereArgs, null).use { cursor ->
                while (cursor != null && cursor.moveToNext()) {
                    // The column is found by name rather than position, and with several rows the
                    // last row's authDomain is kept.
                    authDomain = cursor.getString(cursor.getColumnIndex("authDomain"))
                }
            }
        }
        return authDomain
    }

    override fun activateStore(storeUrl: String) {
        // The active flag is written before the scheduler is told, so work it runs for this store
        // can see the updated rows.
        setActiveStore(storeUrl, true)
        tokenCache.scheduleActiveStoreUpdate(storeUrl)
    }

    override fun removeAuthDomainChanged(oldAuthDomain: String): Int {
        val cleanAuthDomainChangedArgs = arrayOf(oldAuthDomain)
        val whereClause = null
        // An empty domain skips the provider and reports 0 rows removed; otherwise the domain goes
        // as the only argument with a null selection.
        return if (cleanAuthDomainChangedArgs[0].length > 0) {
            context.contentResolver.delete(AUTH_DOMAIN_CHANGED_URI, whereClause, cleanAuthDomainChangedArgs)
        } else {
            0
        }
    }

    override fun removeLogoutStore(storeUrl: String): Int {
        val logoutArgs = arrayOf(storeUrl)
        val whereClause = null
        // An empty store URL returns 0 without calling the provider.
        return if (logoutArgs[0].length > 0) {
            context.contentResolver.delete(LOGOUT_URI, whereClause, logoutArgs)
        } else {
            0
        }
    }

    override fun getSsoTokens(storeUrl: String): String? {
        var ssoTokens: String? = null
        // The provider gets the bare text "storeUrl" as the selection and the store URL as its
        // single argument.
        val whereClause = "storeUrl"
        val storeUrlArgs = arrayOf(storeUrl)
        val columnNames: Array<String>? = null

        context.contentResolver.query(SSO_TOKENS_URI, columnNames, whereClause, storeUrlArgs, null).use { cursor ->
            if (cursor != null && cursor.columnCount == 11 && cursor.moveToFirst()) {
                ssoTokens = gson.toJson(SSOTokens(cursor.getString(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                    cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9),
                    cursor.getString(10)
                ))
                logger.log(logTag, "!@ " + "Got SSOTokens String from database")
            }
        }
        return ssoTokens
    }

    override fun getRequestTokenResponse(storeUrl: String): RequestTokenResponse? {
        var parsedTokenResponse: RequestTokenResponse? = null
        val userAuthIds = queryUserAuthIds(storeUrl, true)
        if (userAuthIds.size > 0) {
            // Only rows stored with the PRIMARY slot type code count as the existing request
            // token.
            val existingTokenType = SlotType.PRIMARY.code
            val userAuthId = userAuthIds[0]
            val whereClause = "userAuthId =? AND tokenType=?"
            val whereArgs = arrayOf(userAuthId, existingTokenType)
            // The projection puts the JSON data at index 0 and the service URL at index 1, which
            // the reads below rely on.
            context.contentResolver.query(TOKENS_URI, arrayOf("data", "service"), whereClause, whereArgs, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    parsedTokenResponse =
                        gson.fromJson(cursor.getString(0), RequestTokenResponse::class.java)
                    val serviceUrl = cursor.getString(1)
                    val serviceUrlNull = serviceUrl == null
                    logger.log(logTag, "!@ " + "is " + "parsedTokenResponse serviceUrl null " + (parsedTokenResponse!!.serviceHintUrl == null) + ", " + "serviceUrl from db null ? " + serviceUrlNull)
                    // A service URL from the database is copied in only when the parsed JSON has
                    // none and the column is non-null and non-empty; a URL already in the JSON
                    // always wins.
                    if (parsedTokenResponse.serviceHintUrl == null && serviceUrl != null && serviceUrl.length != 0) {
                        parsedTokenResponse = RequestTokenResponse(parsedTokenResponse, serviceUrl)
                    }
                    if (parsedTokenResponse.isTokenValid())
                        logger.log(logTag, "!@ Found valid token in db ...")
                    else {
                        logger.log(logTag, "!@ db token expired, invalidating cache for key ")
                        // Expired tokens are turned into null, so callers cannot tell an expired
                        // token from a missing one.
                        parsedTokenResponse = null
                    }
                } else {
                    logger.log(logTag, "!@ No token in db...")
                }
            }
        }
        return parsedTokenResponse
    }

    companion object {
        /**
         * The flags are kept as strings because they are passed as selection arguments and
         * ContentValues for isActiveUser and isActiveStore.
         */
        private const val IS_ACTIVE = "1"
        private const val IS_NOT_ACTIVE = "0"
    }
}
