package com.pelvaro.client.Receiver.repository.stores.api.storefront

import java.util.ArrayList

/**
 * Parsed from JSON; both fields stay null when the keys are absent.
 */
internal class StoreFrontServiceUrls {
    @v8.c_2("serviceURLs")
    var serviceUrls: ArrayList<ServiceUrlEntry>? = null
        private set

    @v8.c_2("preferredURL")
    var preferredUrl: FrameBuffers? = null
        private set
}
