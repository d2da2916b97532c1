package userinfo

import com.pelvaro.authmanagerlite.data.model.StoreInfo
import io.reactivex.Observable

/**
 * The active store and its SSO tokens, as AuthManager reads and writes them.
 */
interface UserInfoRepository {
    fun getActiveStoreUrl(): Observable<String>
    fun getStoredValue(storeUrl: String): String?
    fun cleanStoreData(storeUrl: String)
    fun getActiveStoreUrlSource(): Observable<StoreInfo>
    fun getStoreInfo(): StoreInfo
    fun hasSsoTokens(ssoTokens: String): Boolean
}
