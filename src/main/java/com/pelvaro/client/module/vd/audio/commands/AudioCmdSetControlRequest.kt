/*
 * Holds one host request that sets an audio control value. initialise keeps the header, then reads
 * in fixed order three one-byte fields for device, control and padding and a four-byte signed
 * value; a stream that ends early may throw EOFException.
 */
package com.pelvaro.client.module.vd.audio.commands

import com.pelvaro.client.module.wd.VirtualStream
import java.io.EOFException

class AudioCmdSetControlRequest : AudioHost2ClientCommand {
    private var mCommandHeader: AudioCommandHeader? = null
    var deviceId = 0
    var controlId = 0
    var padding = 0
    var controlValue = 0

    override fun getVdCommandHeader(): AudioCommandHeader? {
        return mCommandHeader
    }

    @Throws(EOFException::class)
    override fun initialise(commandHeader: AudioCommandHeader, vStream: VirtualStream) {
        mCommandHeader = commandHeader
        deviceId = vStream.readUInt1()
        controlId = vStream.readUInt1()
        padding = vStream.readUInt1()
        controlValue = vStream.readInt4()
    }
}
