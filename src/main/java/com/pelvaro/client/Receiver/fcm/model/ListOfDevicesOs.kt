/*
 * OS details in a device listing, like DeviceOs but with the type also nullable.
 */
package com.pelvaro.client.Receiver.fcm.model

data class ListOfDevicesOs(
    val type: DeviceOs.Type? = null,
    val version: String? = null
)
