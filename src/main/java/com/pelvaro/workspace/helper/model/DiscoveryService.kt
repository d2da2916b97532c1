/*
 * Describes a store through six string fields defaulting to empty, with a validity check against a
 * fixed type constant.
 */
package com.pelvaro.workspace.helper.model

/**
 * Discovered store description; equals and hashcode are generated for the data class.
 */

data class DiscoveryService(
        var storeId: String = "",
        var storeName: String = "",
        var url: String = "",
        var type: String = "",
        var storeGuid: String = "",
        var customerId: String = "",
) {
    companion object {
        const val STORE_NAME = "Store"
        /**
         * isValid requires type to equal this exactly; the comparison is case-sensitive.
         */
        const val STORE_TYPE = "Store"
    }

    /**
     * Sanity check
     */
    public fun isValid(): Boolean {
        // A default instance fails: every field starts empty.
        return (storeId.isNotEmpty() &&
                storeName.isNotEmpty() &&
                url.isNotEmpty() &&
                storeGuid.isNotEmpty() &&
                customerId.isNotEmpty() &&
                type == DiscoveryService.STORE_TYPE
                )
    }
}
