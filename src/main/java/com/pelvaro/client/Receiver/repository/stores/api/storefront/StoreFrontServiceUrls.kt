/*
 * Gson model grouping the store-front service URLs: a list of entries and a preferred URL, each
 * null when absent.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import java.util.ArrayList

class StoreFrontServiceUrls {
    @com.google.gson.annotations.SerializedName("serviceURLs")
    var secondaryStores: ArrayList<ServiceUrlEntry>? = null
        private set

    @com.google.gson.annotations.SerializedName("preferredURL")
    var primaryStore: PrimaryStore? = null
        private set
}
