package com.pelvaro.gacsclientlib.model

import com.pelvaro.network.authDelegate.UrlComponents

/**
 * The type of the result for a successful discovery.
 *
 * @property [preferredServiceURL] The preferredServiceURL returned by discovery
 * @property [serviceURLs] The list of serviceURLs returned by discovery
 * @property [allowedWebStoreURLs] The list of allowedWebStoreURLs returned by
 * discovery
 * @property [clientInput] The clientInput for which this discovery was called
 * @property [storeAdditionAllowType] The storeAdditionAllowType returned by the
 * discovery
 * @property [privateEndpointUrl] The configured url for private backend to use
 * @property [publicEndpointUrl] The configured url for public backend to use
 * @property [isSettingAvailable] If settings are available for the discovered
 * organization
 * @property [discoveryPayloadString] The stringified payload sent back with
 * discovery
 */
public data class DiscoverySuccessResult(
    val preferredServiceURL: ServiceURL,
    val serviceURLs: List<ServiceURL>,
    val allowedWebStoreURLs: List<ServiceURL>,
    val clientInput: String,
    val storeAdditionAllowType: String,
    val privateEndpointUrl: UrlComponents,
    val publicEndpointUrl: UrlComponents,
    val isSettingAvailable: Boolean,
    val discoveryPayloadString: String,
)
