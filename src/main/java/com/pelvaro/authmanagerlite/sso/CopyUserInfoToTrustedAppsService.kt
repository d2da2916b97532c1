/*
 * Sends user info to trusted apps by filling in the TokenPostService hooks: the v1/userdetail
 * path, a log tag, rows built by tokenUtils.buildUserInfoContentValues, and INSERT mode.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class CopyUserInfoToTrustedAppsService : TokenPostService() {

    override fun getAuthority(): String = "v1/userdetail"

    private val sourceName: String = "UserInfoService"

    override fun getTag(): String = sourceName

    override fun buildContentValues(tokenArray: Array<String>): ContentValues =
        tokenUtils.buildUserInfoContentValues(tokenArray)

    override fun getMode(): PostMode {
        return PostMode.INSERT
    }

    /**
     * Throws, since this service only supports inserts.
     */
    override fun getSelection(): String {
        throw java.lang.UnsupportedOperationException("selection not supported.")
    }

}
