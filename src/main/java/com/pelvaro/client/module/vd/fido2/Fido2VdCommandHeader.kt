/*
 * Reads and writes the fixed header of a FIDO2 channel command: a 1-byte command ID, a 2-byte
 * consumer ID, a 4-byte transaction ID and a 2-byte byte count, 9 bytes in all.
 */
package com.pelvaro.client.module.vd.fido2

import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.hdx.client.util.LittleEndianUtils
import java.io.ByteArrayOutputStream
import java.io.EOFException

class Fido2VdCommandHeader private constructor(val commandId: Int, val consumerId: Int, val transactionId: Long, val byteCount: Int) {

    companion object {

        const val HEADER_SIZE = 9

        @JvmStatic
        @Throws(EOFException::class)
        fun createHeaderFromStream(vStream: VirtualStream): Fido2VdCommandHeader {
            // Kotlin evaluates the arguments left to right, so the fields are read in their
            // on-stream order.
            return Fido2VdCommandHeader(vStream.readUInt1(),
                    vStream.readUInt2(), vStream.readUInt4(), vStream.readUInt2())
        }

        @JvmStatic
        fun putHeaderDataInStream(returnStream: ByteArrayOutputStream, commandId: Int, consumerId: Int, transactionId: Long, byteCount: Int) {
            returnStream.write(commandId)
            LittleEndianUtils.writeUInt16(returnStream, consumerId)
            // Only the low 32 bits of transactionId are written.
            LittleEndianUtils.writeUInt32(returnStream, transactionId.toInt())
            LittleEndianUtils.writeUInt16(returnStream, byteCount)
        }
    }
}
