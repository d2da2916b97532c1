/*
 * Mutable USB string holding a data value and byte count.
 */
package com.pelvaro.client.module.vd.usb.USBStruct

class USBString {
    @JvmField var data = 0
    @JvmField var byteCount = 0
}
