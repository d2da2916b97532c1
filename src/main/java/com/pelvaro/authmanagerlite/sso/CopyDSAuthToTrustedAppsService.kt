/*
 * Sends DS auth tokens to trusted apps by filling in the TokenPostService hooks: the v1/token
 * path, a log tag, rows built by tokenUtils.buildDsContentValues, and INSERT mode.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class CopyDSAuthToTrustedAppsService : TokenPostService() {

    override fun getAuthority(): String = "v1/token"

    private val sourceName: String = "DSAuthService"

    override fun getTag(): String = sourceName

    override fun buildContentValues(tokenArray: Array<String>): ContentValues =
        tokenUtils.buildDsContentValues(tokenArray)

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
