/*
 * Parses a host-to-client command on covered window state: initialise keeps the header, then reads
 * flags, scale and the left, top, right and bottom of the edit field rectangle, in that order.
 * initialise must run before vdCommandHeader is read, because the lateinit field throws until it
 * is set.
 */
package com.pelvaro.client.module.vd.mobilevc.commands

import android.graphics.Rect
import com.pelvaro.client.module.vd.VdCommandHeader
import com.pelvaro.client.module.wd.VirtualStream
import java.io.EOFException

class MRVCCmdUpdateCoveredWindowState : MRVCHost2ClientCommand {
    private lateinit var m_commandHeader: VdCommandHeader

    var flags = 0
    var scale = 0
    var editFieldRectangle: Rect? = null

    override val vdCommandHeader: VdCommandHeader
        get() = m_commandHeader

    @Throws(EOFException::class)
    override fun initialise (commandHeader: VdCommandHeader, vStream: VirtualStream) {
        m_commandHeader = commandHeader
        flags = vStream.readInt2()
        scale = vStream.readInt2()
        // editFieldRectangle is set only after all four edges are read, so an EOFException midway
        // leaves the earlier value in place.
        Rect().apply {
            left = vStream.readInt4()
            top = vStream.readInt4()
            right = vStream.readInt4()
            bottom = vStream.readInt4()
            editFieldRectangle = this
        }
    }

    /**
     * Tests only bit 0 of flags: flags 3 gives true, flags 2 gives false.
     */
    val isCoveredWindowShowing get() = (flags and 1) != 0

}
