/*
 * Sends OAuth tokens to trusted apps by filling in the TokenPostService hooks: the v1/oidc path, a
 * log tag, rows built by tokenUtils.buildOAuthContentValues, and INSERT mode.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class CopyOAuthToTrustedAppsService : TokenPostService() {

    override fun getAuthority(): String = "v1/oidc"

    private val sourceName: String = "OAuthService"

    override fun getTag(): String = sourceName

    override fun buildContentValues(tokenArray: Array<String>): ContentValues =
        tokenUtils.buildOAuthContentValues(tokenArray)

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
