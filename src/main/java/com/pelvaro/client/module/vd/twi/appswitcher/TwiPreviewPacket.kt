/*
 * Carries one preview packet's payload and header values; every Int field stays -1 and the payload
 * stays null until set.
 */
package com.pelvaro.client.module.vd.twi.appswitcher

class TwiPreviewPacket {
    var currentPacketPreviewData: ByteArray? = null

    var isDifferentialBitmap = false

    var hostID : Int = -1

    var extraFlags  : Int = -1

    var previewInfoOffset : Int = -1

    var previewInfoByteCount : Int = -1

    var extendedDataTotalByteCount : Int = -1
}
