/*
 * Pulls the code, state, scope and error query parameters out of a redirect URI into
 * OIDCAuthorizeQueryParams. A parameter missing from the URI comes through as null.
 */
package authmanager.parse

import android.net.Uri
import com.pelvaro.authmanagerlite.data.model.OIDCAuthorizeQueryParams

class OidcAuthorizeUriParser {
    private val codeParam: String = "code"
    private val stateParam: String = "state"
    private val scopeParam: String = "scope"
    private val errorParam: String = "error"

    fun parse(uriData: String): OIDCAuthorizeQueryParams {
        val uri= Uri.parse(uriData)
        val code = uri.getQueryParameter(codeParam)
        val state = uri.getQueryParameter(stateParam)
        val scope = uri.getQueryParameter(scopeParam)
        // The value of the error parameter is what fills the errorDescription slot.
        val errorDescription = uri.getQueryParameter(errorParam)
        return OIDCAuthorizeQueryParams(code, state, scope, errorDescription)
    }
}
