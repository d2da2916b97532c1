/*
 * Holds endpoint URLs keyed by method name, but hands back only those whose name is in
 * LeaseServiceRegistry.defaultMethods.
 */
package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.common.LeaseServiceRegistry

/*
 lease service endpoints DTO
 */
class LeaseServiceEndpoints {
    private val endpoints = HashMap<String, String>()
    fun putEndpoint(endpointName: String, endpointUrl: String) {
        // A repeated name overwrites the earlier URL.
        endpoints[endpointName] = endpointUrl
    }

    fun getEndpoint(endpointName: String): String? {
        // only endpoints of the default methods are returned
        return if (LeaseServiceRegistry.defaultMethods.contains(endpointName)) endpoints[endpointName] else null
    }

    /**
     * Example: one entry m to u prints as LeaseServiceEndpoints{, then m:u, then }, each on its
     * own line; entry order follows the HashMap.
     */
    override fun toString(): String {
        val stringBuilder = StringBuilder().append("LeaseServiceEndpoints").append("{\n")
        for ((key, value) in endpoints) {
            stringBuilder.append(key).append(":").append(value)
                    .append("\n")
        }
        stringBuilder.append("}")
        return stringBuilder.toString()
    }

}
