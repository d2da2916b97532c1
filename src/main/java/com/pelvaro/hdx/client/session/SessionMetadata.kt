/*
 * Immutable pair of optional resource and store identifiers, both null by default.
 */
package com.pelvaro.hdx.client.session

data class SessionMetadata(val resourceId: String? = null, val storeId: String? = null) {}
