/*
 * Gson-mapped discovery response whose only field is the JSON workspace object, null when absent.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * GACS discovery response DTO
 */
class GacsDiscoveryResponse : Serializable {
    @SerializedName("workspace")
    var workspace: GacsDiscoveryResponse2? = null
}
