package com.pelvaro.client.Receiver.repository.stores.api.storefront

/**
 * Parsed from JSON; fields default to empty strings when the keys are absent.
 */
internal class ServiceUrlEntry {
    @v8.c_2("url")
    var url = ""
        private set

    @v8.c_2("settingsAvailability")
    var settingsAvailability = ""
        private set
}
