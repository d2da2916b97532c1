/*
 * Mutable holder for a USB capability's id, byte count and data.
 */
package com.pelvaro.client.module.vd.usb.USBStruct

class USBCapabilitiesBlock() {
    @JvmField var capabilityId: Int = 0
    @JvmField var byteCount: Int = 0
    @JvmField var data: Int = 0
}
