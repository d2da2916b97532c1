/*
 * Gson model of the discovery reply: a list of settings endpoints and the store-front service
 * URLs, each null when its key is missing.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import java.util.ArrayList

class GacsDiscoveryResponse2 {
    @com.google.gson.annotations.SerializedName("gacsSettingsEndpoints")
    var settingsEndpoints: ArrayList<SettingsEndpoint>? = null
        private set

    @com.google.gson.annotations.SerializedName("gacsDiscovery")
    var storeConfig: StoreFrontServiceUrls? = null
        private set
}
