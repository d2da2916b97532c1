/*
 * Icon record whose IDs, icon type and oIconInfo default to -1, so untouched fields can be told
 * apart from real zero values.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiIconDataV2 {
    @JvmField var extraFlags : Int = 0
    @JvmField var hostID : Long = -1
    @JvmField var processID : Long = -1
    @JvmField var iconType : Long = -1
    @JvmField var iconInfoByteCount : Int = 0
    @JvmField var oIconInfo : Int = -1
    @JvmField var iconInfo : ByteArray? = null
    @JvmField var pExtendedData : TwiExtData = TwiExtData()
}
