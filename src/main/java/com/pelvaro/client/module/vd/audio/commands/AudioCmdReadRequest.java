package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Parses the host's audio read request: the device id, the largest packet size and the number of
 * packets it asks for.
 */
public class AudioCmdReadRequest implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;
    private int m_deviceId;
    private int m_requestedBytes;
    private int m_requestedPackets;

    @Override
    public void initialise(AudioCommandHeader commandHeader, VirtualStream stream) throws EOFException
    {
        m_commandHeader = commandHeader;
        m_deviceId = stream.readUInt1();
        m_requestedBytes = stream.readUInt2();
        m_requestedPackets = stream.readUInt2();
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

    public int getRequestedBytes()
    {
        return m_requestedBytes;
    }

    public int getRequestedPackets()
    {
        return m_requestedPackets;
    }
}
