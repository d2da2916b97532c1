package com.pelvaro.client.Receiver.repository.stores.api.storefront

import java.util.ArrayList

/**
 * Parsed from JSON; both fields stay null when the keys are absent.
 */
internal class StoreFrontServiceUrls {
    @com.google.gson.annotations.SerializedName("serviceURLs")
    var serviceUrls: ArrayList<ServiceUrlEntry>? = null
        private set

    @com.google.gson.annotations.SerializedName("preferredURL")
    var preferredUrl: FrameBuffers? = null
        private set
}
