package datasource

import com.pelvaro.authmanagerlite.data.model.StoreInfo
import io.reactivex.Observable

/**
 * One source of the active store (the token database or the trusted apps over IPC).
 */
interface UserInfoDataSource {
    fun getActiveStoreUrl(): Observable<String>
    fun fetchStoreUrl(storeUrl: String): String?
    fun saveStoreUrl(url: String)
    fun getActiveStoreInfo(): Observable<StoreInfo>
    fun getStoreInfo(): StoreInfo
}
