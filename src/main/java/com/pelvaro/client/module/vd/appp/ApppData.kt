/*
 * Models a policy packet body as the header that was already read, followed by two 2 byte fields,
 * and gives its fixed size.
 */
package com.pelvaro.client.module.vd.appp

import com.pelvaro.client.module.wd.VirtualStream
import java.io.EOFException

/**
 * Appp Policy data
 */
data class ApppData(val header: ApppHeader, val oJsonData: Int, val jsonDataByteCount: Int) {

    companion object {
        @Throws(EOFException::class)
        fun createFromStream(vStream: VirtualStream, header: ApppHeader): ApppData {
            // Arguments are evaluated left to right, so the first 2 byte value read becomes
            // oJsonData and the second becomes jsonDataByteCount.
            return ApppData(header, vStream.readUInt2(), vStream.readUInt2())
        }

        @JvmStatic
        fun sizeOf(): Int {
            // The 8 byte header plus two 2 byte fields gives 12 bytes.
            return ApppHeader.sizeOf() + Short.SIZE_BYTES * 2
        }
    }
}
