/*
 * Configures a TokenPostService to send the values that tokenUtils builds from a token array to
 * the "v1/userdetail/updateActiveStore" authority in UPDATE mode, with rows matched on storeUrl.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class UpdateActiveStoreToTrustedAppsService : TokenPostService() {
    private val serviceName = "UpdateActiveStoreService"

    override fun getTag(): String = serviceName

    override fun getAuthority(): String {
        return "v1/userdetail/updateActiveStore"
    }

    override fun getSelection(): String {
        return "storeUrl =?"
    }

    override fun getMode(): TokenPostService.PostMode {
        return TokenPostService.PostMode.UPDATE
    }

    /**
     * Returns whatever tokenUtils builds from the token array, which may be null.
     */
    override fun buildContentValues(tokenArray: Array<String>): ContentValues? {
        return tokenUtils.buildActiveStoreValues(tokenArray)
    }
}
