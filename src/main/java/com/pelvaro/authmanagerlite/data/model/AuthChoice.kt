package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenChoiceException

/**
 * Data class to hold the challenge choice data.
 * protocol - used to build the authetication URL
 * location - contains the aut url from the gateway/authservice
 */
internal data class AuthChoice(var protocol: String = "", var location: String = "") {

    /**
     * Validate the request token choice object.
     */
    internal fun validate(protocolType: String) {
        // Only the first failing check is reported; a blank protocol is reported as unsupported
        // before the protocol match is tried.
        val error = when {
            protocol.isBlank() -> "Auth choice not supported."
            // The protocol match ignores case, so "Forms" matches "forms".
            !protocol.equals(protocolType, true) -> "Choice protocol not supported  - $protocol"
            location.isBlank() -> "Choice location empty."
            else -> ""
        }
        if (error.isNotEmpty())
            throw RequestTokenChoiceException(error)
    }
}
