/*
 * Reads the body of the host's close request after its header: a single unsigned byte, the id of
 * the device to close. The header is kept with it, since the driver acknowledges each command by
 * its header.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Parses the host's audio close request: the id of the device to close.
 */
public class AudioCmdCloseRequest implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;
    private int m_deviceId;

    @Override
    public void initialise(AudioCommandHeader commandHeader, VirtualStream stream) throws EOFException
    {
        m_commandHeader = commandHeader;
        m_deviceId = stream.readUInt1();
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
}
