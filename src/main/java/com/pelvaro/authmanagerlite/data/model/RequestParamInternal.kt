package com.pelvaro.authmanagerlite.data.model

import java.net.URL
import sessiontype.SlotType

/**
 * @suppress
 */
data class RequestParamInternal(
    val serviceUrl: URL,
    val storeUrl: String,
    val authChallenge: AuthChallenge,
    val userInfo: String = "",
    val oldAuthChallenge: AuthChallenge? = null,
    var tokenType: SlotType = SlotType.SECONDARY,
    var showAuthPrompt: Boolean = true
)
