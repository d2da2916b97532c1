package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.ExplicitFormsAuthResponseException

/**
 * Data class to hold the explicitforms authentication data.
 * postback - Path to send the credential
 * cancelPostback - Backpath if authentication is cancelled
 * credentialType - type of credential support by EFA.
 * webViewStartUrl - Authentication url to start the webview workflow
 */
internal data class AuthenticateResponse(
    var postBack: String = "",  var cancelPostback: String = "",
    var credentialType: String = "", var webViewStartUrl: String = ""
) {

    /**
     * Validate the EFA authentication response
     */
    internal fun validate(type: String) {
        val error = when {
            // The credential type is checked first and ignores case, so a wrong type is reported
            // even when the URLs are also blank.
            !credentialType.equals(type,true) -> "Credential type webview not found. Others not supported."
            // All three URLs must be non-blank; only the first blank one is named in the exception
            // message.
            webViewStartUrl.isBlank() -> "Webview starturl is empty."
            postBack.isBlank() -> "Webview postback url is empty."
            cancelPostback.isBlank() -> "Webview cancel postback url is empty."
            else -> ""
        }
        if (error.isNotEmpty())
            throw ExplicitFormsAuthResponseException(error)
    }
}
