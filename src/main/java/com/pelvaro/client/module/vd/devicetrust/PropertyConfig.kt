/*
 * Holds a named property's integer status and filter with an optional configuration map.
 */
package com.pelvaro.client.module.vd.devicetrust

data class PropertyConfig(val name: String, val status: Int, val filter: Int,
                          val config: Map<String, Any> = emptyMap())
