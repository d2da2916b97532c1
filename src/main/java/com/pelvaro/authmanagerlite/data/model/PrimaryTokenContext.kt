package com.pelvaro.authmanagerlite.data.model

/**
 * @suppress
 */
internal data class PrimaryTokenContext(
    var authChallenge: AuthChallenge? = null,
    var oldAuthChallenge: AuthChallenge? = null,
    var authChoiceResponse: AuthChoice? = null,
    var authenticateResponse: AuthenticateResponse? = null,
    var cookie: String? = null,
    var userInfo: String? = null,
    var storeUrl: String? = null
)
