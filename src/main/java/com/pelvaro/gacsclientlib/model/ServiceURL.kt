package com.pelvaro.gacsclientlib.model

import com.pelvaro.network.authDelegate.UrlComponents

/**
 * The representation of a single serviceUrl returned by discovery
 *
 * @property [url] The url to the storefront
 * @property [match] The matching of a user to this url
 * @property [settingsAvailability] Describes the various availabilities
 * @property [storeAdditionAllowType] How this store is allowed to be added to
 * org stores
 */
public data class ServiceURL(
    val url: UrlComponents,
    val match: String,
    val settingsAvailability: String,
    val storeAdditionAllowType: String,
)
