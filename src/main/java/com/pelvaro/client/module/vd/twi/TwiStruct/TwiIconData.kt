/*
 * Icon transfer state: buffer is null and the offset zero until filled, and bDefragCompleted
 * starts true.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiIconData {
    @JvmField var currentOffset : Int = 0
    @JvmField var bDefragCompleted : Boolean = true
    @JvmField var iconBufferSize : Long = 0L
    @JvmField var buffer : ByteArray? = null
    @JvmField var bCacheIcon = false
    var pExtendedData : TwiExtData = TwiExtData()
}
