/*
 * Merges preview data from successive packets into one buffer and records whether it is
 * differential, extended or fully merged.
 */
package com.pelvaro.client.module.vd.twi.appswitcher

import java.io.ByteArrayOutputStream

class TwiPreviewRawData {
    var isDifferentialBitmap = false

    var isPacketExtended = false

    var isPacketMergeComplete = false

    // to store preview data merged from all packets
    private val previewDataBytes = ByteArrayOutputStream()

    var hostID : Int = -1

    var totalRawDataByteCount  : Int = -1

    fun appendRawPreviewData(dataBytes: ByteArray?) {
        previewDataBytes.write(dataBytes)
    }

    /**
     * toByteArray returns a new copy, so later appends leave an already returned array unchanged.
     */
    fun getPreviewDataBytes(): ByteArray {
        return previewDataBytes.toByteArray()
    }
}
