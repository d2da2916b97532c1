/*
 * Describes an input pane size capability that carries nothing beyond its header: serialize writes
 * a header with capability id 25 and length CAP_SIZE, and createFromStream reads nothing from the
 * stream.
 */
package com.pelvaro.client.module.vd.mobilevc.caps

import com.pelvaro.client.module.vd.VDCapHead
import com.pelvaro.client.module.vd.WireCap
import com.pelvaro.client.module.wd.VirtualStream

class MRVCCapInputPaneSize : WireCap() {
    override val size: Int
        get() = CAP_SIZE

    /**
     * Returns the position that VDCapHead.serialize reports after writing the header.
     */
    override fun serialize (data: ByteArray, offset: Int): Int {
        var position = offset
        // 25 is the input pane size capability id
        position = VDCapHead.serialize(data, position, 25, CAP_SIZE)
        return position
    }

    override fun toString(): String {
        return "CAPID_INPUTPANE_SIZE"
    }

    companion object {
        private const val CAP_SIZE = 4

        @JvmStatic
        fun createFromStream(vStream: VirtualStream): WireCap {
            return MRVCCapInputPaneSize()
        }
    }
}
