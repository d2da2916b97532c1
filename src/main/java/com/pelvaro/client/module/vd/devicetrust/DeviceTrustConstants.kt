/*
 * Fixed values for the device trust channel: its log tag, channel name, twelve-byte packet header
 * length, JSON and UTF-8 type codes, message ids and version keys.
 */
package com.pelvaro.client.module.vd.devicetrust

object DeviceTrustConstants {

    val TAG = "DeviceTrustVD"

    val CTXDEVICETRUST_VIRTUAL_CHANNEL_NAME = "ctxdt"

    val PACKET_HEADER_BYTE_LENGTH = 12
    val MESSAGE_TYPE_JSON = 1
    val MESSAGE_ENCODING_UTF8 = 1

    // Message ids
    val MESSAGE_ID_INITIALIZE = "Initialize"
    val MESSAGE_ID_PROPERTY_UPDATE = "updateDeviceProperties"
    val MESSAGE_ID_INIT_DEVICE_PROPERTIES = "initializeDeviceProperties"

    val VERSION = "version"
    val DEVICETRUST_VERSION_NUM = "1.0.0"
}
