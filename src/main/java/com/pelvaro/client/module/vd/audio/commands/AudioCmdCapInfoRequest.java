package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Parses the host's capability request: the device id, the header size, the count of formats it
 * offers, header bytes past the first six skipped, then a format and subformat pair for each.
 */
public class AudioCmdCapInfoRequest implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;
    private int m_deviceId;
    private int[] m_formats;
    private int[] m_subFormats;

    @Override
    public void initialise(AudioCommandHeader commandHeader, VirtualStream stream) throws EOFException
    {
        m_commandHeader = commandHeader;
        m_deviceId = stream.readUInt1();
        int headerSize = stream.readUInt2();
        int count = stream.readUInt2();
        if (headerSize > 6) {
            stream.skipBytes(headerSize - 6);
        }
        m_formats = new int[count];
        m_subFormats = new int[count];
        for (int i = 0; i < count; i++) {
            m_formats[i] = stream.readUInt2();
            m_subFormats[i] = stream.readUInt2();
        }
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

    public int getCount()
    {
        return m_formats.length;
    }

    public int[] getFormatArray()
    {
        return m_formats;
    }

    public int[] getSubFormatArray()
    {
        return m_subFormats;
    }
}
