/*
 * Gson model for one service URL and its settings availability; both stay empty strings unless the
 * JSON supplies them.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

class ServiceUrlEntry {
    @com.google.gson.annotations.SerializedName("url")
    var url = ""
        private set

    @com.google.gson.annotations.SerializedName("settingsAvailability")
    var settingsAvailability = ""
        private set
}
