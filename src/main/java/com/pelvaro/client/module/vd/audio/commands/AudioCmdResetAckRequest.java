package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Parses the host's audio reset-ack request: a device byte that the driver does not use.
 */
public class AudioCmdResetAckRequest implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;

    @Override
    public void initialise(AudioCommandHeader commandHeader, VirtualStream stream) throws EOFException
    {
        m_commandHeader = commandHeader;
        stream.readUInt1();
    }

    @Override
    public AudioCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }
}
