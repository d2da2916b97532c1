/*
 * Builds and sends a fixed-length input pane size changed event. It holds a command header with
 * event id 63517 and the given transaction id, two writeInt2 zero fields, then four writeInt4
 * values taken from viewportInfo. Each ArrayWriter call returns the next position, so in each
 * nested chain the innermost call writes first.
 */
package com.pelvaro.client.module.vd.mobilevc.events

import com.pelvaro.client.module.vd.ArrayWriter
import com.pelvaro.client.module.vd.VdCommandHeader
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.client.module.wd.VirtualStream

class MRVCEventInputPaneSizeChanged {
    companion object {
        /**
         * Used both as the scratch array length and as the length written into the header.
         */
        val COMMAND_SIZE = 26
        private const val TAG = "MRVCEventInputPaneSizeChanged"

        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun send(vStream: VirtualStream, transactionId: Int, viewportInfo: ViewportInfo) {

            val scratch = ByteArray(COMMAND_SIZE)
            // 63517 is the input pane size changed event id
            val position = ArrayWriter.writeInt2(
                scratch,
                ArrayWriter.writeInt2(
                    scratch,
                    VdCommandHeader.serialize(
                        scratch,
                        0,
                        COMMAND_SIZE,
                        63517,
                        transactionId,
                    ),
                    0
                ),
                0
            )

            // Written in this order: sessionSize.left, viewportRect.bottom, sessionSize.right,
            // sessionSize.bottom; the end position returned here is not kept.
            ArrayWriter.writeInt4(
                scratch,
                ArrayWriter.writeInt4(
                    scratch,
                    ArrayWriter.writeInt4(
                        scratch,
                        ArrayWriter.writeInt4(
                            scratch,
                            position,
                            viewportInfo.sessionSize.left
                        ),
                        viewportInfo.viewportRect.bottom
                    ),
                    viewportInfo.sessionSize.right
                ),
                viewportInfo.sessionSize.bottom
            )

            // Sends all COMMAND_SIZE bytes wherever the writes ended, so any byte they did not
            // reach goes out as zero.
            vStream.writeBytes(scratch, 0, COMMAND_SIZE)
        }
    }


}
