/*
 * Wraps device properties data with an id, index, time and version.
 */
package com.pelvaro.client.module.vd.devicetrust

data class DevicePropertiesMessage(
    val id: String,
    val index: Int,
    val time: String,
    val version: Int = 1,
    val data: DevicePropertiesData
)
