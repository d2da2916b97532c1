/*
 * Wraps a nullable array of listed devices, which stays null when not given.
 */
package com.pelvaro.client.Receiver.fcm.model

data class ListOfDevices(
    val items: Array<ListOfDevicesItems>? = null
)
