package auth.datasource

import com.pelvaro.authmanagerlite.data.EventConstant

/**
 * The primary token's database source ("primaryDbDataSourceName"): the same token rows as AuthDbDataSource, with
 * the primary token's events.
 */
internal class PrimaryDbDataSource : AuthDbDataSource() {
    override fun notifySecondaryTokenNotObtained() {
        clientDependency.onEvent(EventConstant.PRIMARY_TOKEN_NOT_OBTAINED)
    }

    override fun notifySecondaryTokenObtained() {
        clientDependency.onEvent(EventConstant.PRIMARY_TOKEN_OBTAINED)
    }
}
