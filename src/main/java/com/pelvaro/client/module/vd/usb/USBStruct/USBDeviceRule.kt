/*
 * Mutable USB device rule holding vendor, product, release, class, subclass, protocol, flags, an
 * allow value and byte count.
 */
package com.pelvaro.client.module.vd.usb.USBStruct

class USBDeviceRule() {
    @JvmField var vendor: Int = 0
    @JvmField var product: Int = 0
    @JvmField var release: Int = 0 // releaseNumber
    @JvmField var deviceClass: Int = 0 // device class
    @JvmField var subClass: Int = 0 // device subclass
    @JvmField var protocol: Int = 0
    @JvmField var flags: Int = 0
    @JvmField var allow: Int = 0
    @JvmField var byteCount: Int = 0
}
