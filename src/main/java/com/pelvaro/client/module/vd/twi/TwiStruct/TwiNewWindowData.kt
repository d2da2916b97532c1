/*
 * Mutable window record holding host IDs, style bits, two rectangles and a nullable name; each
 * instance gets its own fresh TwiRect objects.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiNewWindowData {

    @JvmField var hostID: Long = 0
    @JvmField var hostOwner: Long = 0
    @JvmField var windowStyle: Long = 0
    @JvmField var exWindowStyle: Long = 0
    @JvmField var position: TwiRect = TwiRect()
    @JvmField var clientRect: TwiRect = TwiRect()
    @JvmField var extraFlags : Int = 0
    @JvmField var windowName : String? = null
}
