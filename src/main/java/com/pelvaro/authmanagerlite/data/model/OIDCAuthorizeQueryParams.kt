/*
 * Holds the code, state, scope and error from an authorize redirect and decides whether a token
 * request should follow.
 */
package com.pelvaro.authmanagerlite.data.model

import logging.Logger
import com.pelvaro.authmanagerlite.AMLKoinComponent
import org.koin.core.inject

data class OIDCAuthorizeQueryParams(
    val code: String?,
    val state: String?,
    val scope: String?,
    val error: String?
    ) : AMLKoinComponent {

    private val TAG = "OIDCAuthorizeQueryParams"

    private val logger by inject<Logger>()

    fun shouldGenerateToken(serverState: String): Boolean {
        // True only when error is null, code is present and state equals serverState.
        val bRet = ((error == null) && (code != null) && (state != null) &&( serverState == state))
        logger.debug(TAG, "!@ code null? ${code == null} , error ${error}, state ? ${serverState == state} ")
        return bRet
    }
}
