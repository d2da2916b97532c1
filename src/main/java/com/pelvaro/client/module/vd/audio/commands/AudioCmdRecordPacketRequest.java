/*
 * Holds a host request about recording on one audio device. The device id comes from the stream,
 * while the start or stop flag is supplied by the caller through the three-argument initialise.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCmdRecordPacketRequest implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;
    private int m_deviceID;
    private boolean m_startRecording = false;

    @Override
    public void initialise(AudioCommandHeader commandHeader, VirtualStream stream) throws EOFException
    {
        m_commandHeader = commandHeader;
        m_deviceID = stream.readUInt1();
    }

    /**
     * Reads the stream first, then stores the flag. The two-argument form leaves m_startRecording
     * at its prior value, which is false for a new object.
     */
    public void initialise(AudioCommandHeader commandHeader, VirtualStream stream, boolean startRecording) throws EOFException
    {
        initialise(commandHeader, stream);
        m_startRecording = startRecording;
    }

    public int getDeviceID()
    {
        return m_deviceID;
    }
    public boolean getRecordingState()
    {
        return m_startRecording;
    }

    @Override
    public AudioCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }
}
