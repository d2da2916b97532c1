/*
 * Talks to the content providers that other apps publish at "<package>.tokenprovider" to share
 * sign-in state. queryFirst builds the content URI, runs a query and reads one string from the
 * first row; it logs any exception and returns null. The token, store URL and store info lookups
 * are built on it. getStoreInfo walks the trusted packages in order, returns the first active
 * store it finds and otherwise throws NoDataError. Inserts and updates go straight to the
 * resolver, deletes catch failures and report zero rows, and storing a primary token is left to a
 * scheduled job.
 */
package app.security2

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCRequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import logging.Logger2
import org.koin.core.inject

/**
 * Reads and writes the token provider ("<package>.tokenprovider") of other trusted apps, so that
 * a sign-in in one app is shared with the others.
 */
class AppRequestClient(private val context: Context) : AMLKoinComponent {
    private val tag = "AppRequestClient"
    private val gson: Gson by inject()
    private val logger: Logger2 by inject()
    private val trustedPackages: TrustedPackageChecker by inject()
    private val jobScheduler: TokenJobScheduler by inject()

    private fun uri(packageName: String, path: String?): Uri =
        Uri.Builder().scheme("content").authority("$packageName.tokenprovider").path(path).build()

    /**
     * Reads column 0 when no column name is given, otherwise the named column, which throws if
     * absent and is caught below. Returns null for a null cursor, an empty cursor or any failure,
     * and reads only the first row.
     */
    private fun queryFirst(packageName: String, path: String, projection: Array<String>?, selection: String?, args: Array<String>?, column: String? = null): String? =
        try {
            context.contentResolver.query(uri(packageName, path), projection, selection, args, null)?.use {
                if (it.moveToFirst()) it.getString(if (column == null) 0 else it.getColumnIndexOrThrow(column)) else null
            }
        } catch (e: Exception) {
            logger.error(tag, "!@ query of $packageName failed $e")
            null
        }

    /** The other app's token for the same service and realm, or null when it has no valid one. */
    fun requestToken(params: RequestParamInternal, packageName: String, path: String): Result<RequestTokenResponse>? {
        val json = queryFirst(packageName, path, arrayOf("data"), "service=? AND realm=?",
            arrayOf(params.authChallenge.servicerootHint, params.authChallenge.realm)) ?: return null
        val response = gson.fromJson(json, RequestTokenResponse::class.java)
        // A stored token that is not valid also gives null, so "no row" and "invalid token" look
        // the same to the caller.
        return if (response.isTokenValid()) Result.Success(response) else null
    }

    fun requestToken(params: OIDCRequestParamInternal, packageName: String, path: String): OAuthToken? {
        // Unlike the other requestToken, this one does not check whether the token is valid; any
        // row found is parsed and returned.
        val json = queryFirst(packageName, path, null, "clientId=? AND scope=?", arrayOf(params.clientId, params.scope))
        return json?.let { gson.fromJson(it, OAuthToken::class.java) }
    }

    /** Hands a primary token on to every trusted app, through the job that copies it. */
    fun storeToken(params: RequestParamInternal, response: RequestTokenResponse) =
        jobScheduler.scheduleDsAuthCopy(params.userInfo, params.authChallenge, params.storeUrl, params.oldAuthChallenge, response)

    /**
     * Both flags are passed as "1", so only a row marked as both the active user and the active
     * store matches, and its first column is returned.
     */
    fun queryStoreUrl(packageName: String, path: String): String? =
        queryFirst(packageName, path, null, "isActiveUser =? AND isActiveStore =?", arrayOf("1", "1"))

    fun queryStoreInfo(packageName: String, path: String): StoreInfo? {
        val storeUrl = queryStoreUrl(packageName, path) ?: return null
        val userAuthId = queryFirst(packageName, USER_PATH, arrayOf("userAuthId"), "storeUrl =? AND isActiveUser =?", arrayOf(storeUrl, "1"))
        // authDomain stays null when no active user row matches the store URL; the StoreInfo is
        // still built with the store URL alone.
        val authDomain = userAuthId?.let { queryFirst(packageName, USER_AUTH_DOMAIN_PATH, null, "_id =? ", arrayOf(it), "authDomain") }
        return StoreInfo(storeUrl, authDomain)
    }

    /** The active store of the first trusted app that has one. */
    fun getStoreInfo(): StoreInfo =
        trustedPackages.getTrustedPackages(context).firstNotNullOfOrNull { queryStoreInfo(it, ACTIVE_STORE_PATH) }
            ?: throw NoDataError()

    /**
     * Unlike queries and deletes, insert and update catch nothing, so a missing provider or a
     * refused permission reaches the caller as an exception.
     */
    fun insert(packageName: String, path: String?, values: ContentValues): Uri? =
        context.contentResolver.insert(uri(packageName, path), values)

    fun update(packageName: String, path: String?, values: ContentValues, selection: String?, args: Array<String>?): Int =
        context.contentResolver.update(uri(packageName, path), values, selection, args)

    /**
     * The store URL is the only selection argument and no selection string is given, so the
     * provider decides how the argument is applied.
     */
    fun logout(packageName: String, path: String, storeUrl: String): Int = delete(packageName, path, arrayOf(storeUrl))

    /**
     * Passes no arguments, so the provider receives a delete with no filter at all.
     */
    fun clean(packageName: String, path: String): Int = delete(packageName, path, null)

    fun deleteForApp(packageName: String, path: String, data: String): Int = delete(packageName, path, arrayOf(data))

    /**
     * Exceptions are logged and reported as 0 rows, the same result as a delete that matched
     * nothing.
     */
    private fun delete(packageName: String, path: String, args: Array<String>?): Int =
        try {
            context.contentResolver.delete(uri(packageName, path), null, args)
        } catch (e: Exception) {
            logger.error(tag, "!@ delete in $packageName failed $e")
            0
        }

    /**
     * Provider paths: queryStoreInfo uses USER_PATH and USER_AUTH_DOMAIN_PATH for the user
     * lookups, and getStoreInfo passes ACTIVE_STORE_PATH.
     */
    companion object {
        private const val USER_PATH = "v1/userdetail"
        private const val USER_AUTH_DOMAIN_PATH = "v1/userauthdomain"
        private const val ACTIVE_STORE_PATH = "v1/userdetail/activeStore"
    }
}
