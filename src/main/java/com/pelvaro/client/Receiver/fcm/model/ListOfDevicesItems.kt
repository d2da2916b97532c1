/*
 * One listed device; every field may be null, timestamps stay strings, and the type reuses
 * Device.Type.
 */
package com.pelvaro.client.Receiver.fcm.model

data class ListOfDevicesItems(
    val id: String? = null,
    val name: String? = null,
    val os: ListOfDevicesOs? = null,
    val properties: Map<String, String>? = null,
    val type: Device.Type? = null,
    val updatedAt: String? = null,
    val createdAt: String? = null
)
