/*
 * Mutable per-endpoint polling settings: endpoint, transfer type, packet size, interval, queue
 * size, byte count.
 */
package com.pelvaro.client.module.vd.usb.USBStruct

class USBEndpointPollingConfig() {
    @JvmField var endPoint: Int = 0
    @JvmField var transferType: Int = 0
    @JvmField var packetSize: Int = 0
    @JvmField var interval: Int = 0
    @JvmField var queueSize: Int = 0
    @JvmField var byteCount: Int = 0
}
