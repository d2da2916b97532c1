package com.pelvaro.client.Receiver.repository.stores.api.storefront

/**
 * Parsed from JSON; fields stay null when the keys are absent.
 */
class PrimaryStore {
    @com.google.gson.annotations.SerializedName("url")
    var url: String? = null
        private set

    @com.google.gson.annotations.SerializedName("match")
    var match: String? = null
        private set

    @com.google.gson.annotations.SerializedName("settingsStatus")
    var settingsStatus: String? = null
        private set
}
