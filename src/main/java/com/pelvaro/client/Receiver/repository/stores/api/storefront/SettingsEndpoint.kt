package com.pelvaro.client.Receiver.repository.stores.api.storefront

/**
 * Parsed from JSON; fields stay null when the keys are absent.
 */
class SettingsEndpoint {
    @com.google.gson.annotations.SerializedName("url")
    var url: String? = null
        private set

    @com.google.gson.annotations.SerializedName("visibility")
    var visibility: String? = null
        private set

    @com.google.gson.annotations.SerializedName("authType")
    var authType: String? = null
        private set
}
