/*
 * Mutable USB packet header holding command, device id and byte count.
 */
package com.pelvaro.client.module.vd.usb.USBStruct

class USBPacketHeader() {
    @JvmField var command: Int = 0
    @JvmField var deviceId: Int = 0
    @JvmField var byteCount: Int = 0
}
