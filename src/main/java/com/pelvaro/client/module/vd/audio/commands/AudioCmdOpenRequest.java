package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Parses the host's audio open request: the device id, the format and subformat to open it with, and
 * four bytes not used here.
 */
public class AudioCmdOpenRequest implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;
    private int m_deviceId;
    private int m_format;
    private int m_subFormat;

    @Override
    public void initialise(AudioCommandHeader commandHeader, VirtualStream stream) throws EOFException
    {
        m_commandHeader = commandHeader;
        m_deviceId = stream.readUInt1();
        m_format = stream.readUInt2();
        m_subFormat = stream.readUInt2();
        stream.readInt4();
    }

    @Override
    public AudioCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    public int getDeviceId()
    {
        return m_deviceId;
    }

    public int getFormat()
    {
        return m_format;
    }

    public int getSubFormat()
    {
        return m_subFormat;
    }
}
