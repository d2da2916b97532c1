package com.pelvaro.client.Receiver.repository.stores.api.storefront

import java.util.ArrayList

/**
 * Parsed from JSON; either field may be null if its key is missing from the response.
 */
internal class GacsDiscoveryResponse2 {
    @com.google.gson.annotations.SerializedName("gacsSettingsEndpoints")
    var gacsSettingsEndpoints: ArrayList<BitmapInfo>? = null
        private set

    @com.google.gson.annotations.SerializedName("gacsDiscovery")
    var gacsDiscovery: StoreFrontServiceUrls? = null
        private set
}
