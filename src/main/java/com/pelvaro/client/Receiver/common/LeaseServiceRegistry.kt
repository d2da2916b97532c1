/*
 * Lists which method names belong to each lease service.
 */
package com.pelvaro.client.Receiver.common

class LeaseServiceRegistry {
    companion object {
        val serviceMethods = hashMapOf(
            "leaseService" to listOf("CallHome", "Properties"),
            "leaseSyncService" to listOf("GetFile", "GetRootMetadata", "GetChildrenMetadata")
        )

        /**
         * Holds the same five names as both map entries combined, in a different order.
         */
        val defaultMethods = listOf("CallHome",
            "Properties",
            "GetFile",
            "GetChildrenMetadata",
            "GetRootMetadata")
    }
}
