package com.pelvaro.mdm.api.models

import com.pelvaro.mdm.api.enums.GatewayAuthType

/**
 * class for Gateway Server data structure.
 */

data class GatewayServer (

    /**
     * Citrix Gateway server URL
     */
    val url: String,

    /**
     * Gateway server display name
     */
    val displayName: String,

    /**
     * Gateway server authentication type
     */
    val authenticationType: GatewayAuthType
)
