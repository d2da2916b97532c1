package com.pelvaro.client.Receiver.repository.stores.api.storefront

import v8.c_2
import java.io.Serializable

/**
 * GACS discovery response DTO
 */
class GacsDiscoveryResponse : Serializable {
    /**
     * Maps the "workspace" field of the discovery JSON; stays null when the field is absent.
     */
    @c_2("workspace")
    var workspace: GacsDiscoveryResponse2? = null
}
