/*
 * Builds a client-to-host send-message reply as five consecutive 4-byte integers: host id,
 * message, wParam, lParam and timeout.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd

import com.pelvaro.client.module.vd.ArrayWriter

class TwiC2HSendMessage(
    val hostID: Long,
    val msg: Int,
    val wParam: Int,
    val lParam: Int,
    val timeout: Int,
) : TwiReplyCmdInterface {

    /**
     * Five 4-byte fields make 20 bytes.
     */
    override fun size(): Int {
        return 20
    }

    override fun write(
        buffer: ByteArray,
        offset: Int,
    ): Int {
        // Calls nest innermost first, and each call's result becomes the next call's offset.
        // hostID is narrowed to its low 32 bits by toInt.
        return ArrayWriter.writeInt4(buffer,
            ArrayWriter.writeInt4(buffer,
                ArrayWriter.writeInt4(buffer,
                    ArrayWriter.writeInt4(buffer,
                        ArrayWriter.writeInt4(buffer,
                            offset,
                            hostID.toInt()),
                        msg),
                    wParam),
                lParam),
            timeout)
    }
}
