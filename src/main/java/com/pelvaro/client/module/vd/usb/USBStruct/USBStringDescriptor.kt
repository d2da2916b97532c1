/*
 * Mutable USB string descriptor: index, language id, nullable string value.
 */
package com.pelvaro.client.module.vd.usb.USBStruct

class USBStringDescriptor() {
    @JvmField var index: Int = 0
    @JvmField var languageId: Int = 0
    @JvmField var value: String? = null
}
