package com.pelvaro.client.Receiver.repository.stores.api.storefront

import java.util.ArrayList

/**
 * Parsed from JSON; either field may be null if its key is missing from the response.
 */
internal class GacsDiscoveryResponse2 {
    @v8.c_2("gacsSettingsEndpoints")
    var gacsSettingsEndpoints: ArrayList<BitmapInfo>? = null
        private set

    @v8.c_2("gacsDiscovery")
    var gacsDiscovery: StoreFrontServiceUrls? = null
        private set
}
