package com.pelvaro.client.module.vd.mobilevc.commands

import com.pelvaro.client.module.vd.VdCommandHeader
import com.pelvaro.client.module.wd.VirtualStream
import java.io.IOException

/**
 * A command of the mobile channel sent by the host: its header has been read, and initialise reads
 * the rest of it from the stream.
 */
interface MRVCHost2ClientCommand {

    val vdCommandHeader: VdCommandHeader

    @Throws(IOException::class)
    fun initialise(commandHeader: VdCommandHeader, vStream: VirtualStream)
}
