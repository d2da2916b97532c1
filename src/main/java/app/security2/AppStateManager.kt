/*
 * Turns the values of a token row into a positional string array and back into ContentValues keyed
 * by column name. Each build method lists its values in the same order as one key array in the
 * companion object. values() pairs keys and tokens by index, so reordering an array on one side
 * without the other puts values under the wrong columns.
 */
package app.security2

import android.content.ContentValues
import com.google.gson.Gson
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import org.koin.core.inject
import sessiontype.SlotType

/**
 * Packs the rows that are copied to the trusted apps into the string arrays a job's extras carry,
 * and unpacks them into the values of the token provider's tables.
 */
class AppStateManager : AMLKoinComponent {
    /**
     * Injected through Koin, and resolved on first use because of the delegate; it turns the
     * challenge, the token response and the OAuth token into JSON strings.
     */
    private val gson: Gson by inject()

    /**
     * The order follows DS_AUTH_KEYS, so the service root hint goes under "service", the slot
     * type's code under "tokenType", and the old challenge's domain, null when there is none,
     * under "oldAuthDomain".
     */
    fun buildDsAuthTokens(
        userId: String, authChallenge: AuthChallenge, oldChallenge: AuthChallenge?,
        response: RequestTokenResponse, slotType: SlotType, storeUrl: String
    ): Array<String?> = arrayOf(userId, authChallenge.getAuthDomain(), storeUrl, ACTIVE, ACTIVE, authChallenge.servicerootHint,
        oldChallenge?.getAuthDomain(), slotType.code, authChallenge.realm, gson.toJson(authChallenge), gson.toJson(response))

    /**
     * The order follows OAUTH_KEYS, with the token's JSON at index 5 under "data".
     */
    fun buildOAuthTokens(params: OIDCDbDataParams): Array<String?> = arrayOf(params.userId, params.authDomain,
        params.storeUrl, ACTIVE, ACTIVE, gson.toJson(params.oAuthToken), params.clientId, params.scope)

    fun buildActiveStoreTokens(): Array<String?> = arrayOf(ACTIVE)

    fun buildSelectionArgs(storeUrl: String): Array<String> = arrayOf(storeUrl)

    fun buildDsContentValues(tokens: Array<String>): ContentValues = values(DS_AUTH_KEYS, tokens)

    fun buildOAuthContentValues(tokens: Array<String>): ContentValues = values(OAUTH_KEYS, tokens)

    fun buildUserInfoContentValues(tokens: Array<String>): ContentValues = values(USER_INFO_KEYS, tokens)

    fun buildActiveStoreValues(tokens: Array<String>): ContentValues = values(ACTIVE_STORE_KEYS, tokens)

    /**
     * Keys without a matching token are left out and extra tokens are ignored; for example, three
     * tokens with USER_INFO_KEYS give only userId, authDomain and storeUrl.
     */
    private fun values(keys: Array<String>, tokens: Array<String>) =
        ContentValues().apply { keys.forEachIndexed { i, key -> if (i < tokens.size) put(key, tokens[i]) } }

    companion object {
        /**
         * Written into both active flags of a new row and into the single value that
         * buildActiveStoreTokens builds.
         */
        private const val ACTIVE = "1"
        private val DS_AUTH_KEYS = arrayOf("userId", "authDomain", "storeUrl", "isActiveUser", "isActiveStore", "service",
            "oldAuthDomain", "tokenType", "realm", "challenge", "data")
        private val OAUTH_KEYS = arrayOf("userId", "authDomain", "storeUrl", "isActiveUser", "isActiveStore", "data", "clientId", "scope")
        private val USER_INFO_KEYS = arrayOf("userId", "authDomain", "storeUrl", "displayName", "isActiveUser", "isActiveStore")
        private val ACTIVE_STORE_KEYS = arrayOf("isActiveStore")
    }
}
