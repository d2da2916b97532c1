/*
 * Holds a host ID, an icon type and nullable icon bytes.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiIconDataV1 {
    @JvmField public var hostID : Long = 0
    @JvmField public var iconType : Long = 0
    @JvmField public var iconInfo: ByteArray? = null
}
