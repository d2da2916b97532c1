/*
 * Declares the reads and removals on the stored user, store and token rows. Every method except
 * getActiveStoreUrl, cleanDatabase and removeAuthDomainChanged takes a store URL.
 */
package userinfo

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

/**
 * The user, store and token rows that AuthManagerLite keeps through TokenContentProvider.
 */
interface UserInfoDbHelper {
    fun getActiveStoreUrl(): String?
    fun cleanDatabase(): Int
    fun getUserAuthIds(storeUrl: String): ArrayList<String>
    /**
     * A refresh token is looked up by store, OIDC client id and scope together. The nullable
     * result leaves a missing row to the caller.
     */
    fun getRefreshToken(storeUrl: String, oidcClientId: String, oidcScope: String): String?
    fun findUserId(userId: String?, authDomain: String, storeUrl: String): Int
    fun getAuthDomain(storeUrl: String): String?
    fun activateStore(storeUrl: String)
    fun removeAuthDomainChanged(oldAuthDomain: String): Int
    fun removeLogoutStore(storeUrl: String): Int
    fun getSsoTokens(storeUrl: String): String?
    fun getRequestTokenResponse(storeUrl: String): RequestTokenResponse?
}
