/*
 * Names an application by a required identifier; name and version may be left null.
 */
package com.pelvaro.client.Receiver.fcm.model

data class DeviceApplication(
    val applicationIdentifier: String,
    val name: String? = null,
    val version: String? = null
)
