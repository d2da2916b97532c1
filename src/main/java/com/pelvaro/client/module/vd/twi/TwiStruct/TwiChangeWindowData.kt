package com.pelvaro.client.module.vd.twi.TwiStruct

/**
 * A window change from the host; changeMask tells which fields it carries (0x1 name, 0x2 and 0x4
 * styles, 0x8 position, 0x10 client rectangle, 0x20 owner).
 */
class TwiChangeWindowData {
    var hostID: Long = 0
    var changeMask: Int = 0
    var windowStyle: Long = 0
    var exWindowStyle: Long = 0
    var position: TwiRect = TwiRect()
    var clientRect: TwiRect = TwiRect()
    var hostOwner: Long = 0
    var windowName: String? = null
}
