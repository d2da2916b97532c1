/*
 * Carries the same fields as TwiNewWindowData plus a process ID and a window group. Int fields
 * prefixed with o sit beside windowName and windowGroup, and both strings default to null.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiNewWindowDataV2 {
    @JvmField var hostID: Long = 0
    @JvmField var hostOwner: Long = 0
    @JvmField var windowStyle: Long = 0
    @JvmField var exWindowStyle: Long = 0
    @JvmField var position: TwiRect = TwiRect()
    @JvmField var clientRect: TwiRect = TwiRect()
    @JvmField var extraFlags : Int = 0
    @JvmField var oWindowName : Int = 0
    @JvmField var windowName: String? = null
    @JvmField var processID: Long = 0
    @JvmField var oWindowGroupID : Int = 0
    @JvmField var windowGroup: String? = null
}
