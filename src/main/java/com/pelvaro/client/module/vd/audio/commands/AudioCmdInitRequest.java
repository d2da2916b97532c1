/*
 * Parses the host's audio init request from the virtual stream. It keeps the reported version and
 * the flow-control byte and, for version 3 or later, whether the capability flags allow volume
 * control.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCmdInitRequest implements AudioHost2ClientCommand
{
    private static final String TAG = "AudioCmdInitRequest";
    private AudioCommandHeader m_commandHeader;
    private int m_maxCamVersion;
    private int m_flowControl;

    private boolean mIsVolumeControlSupported = false;

    public int getCamVersion()
    {
        return m_maxCamVersion;
    }

    @Override
    public void initialise(AudioCommandHeader commandHeader, VirtualStream stream) throws EOFException
    {
        m_commandHeader = commandHeader;
        m_maxCamVersion = stream.readUInt1();
        m_flowControl = stream.readUInt1();
		// Version 3 and up carry four more bytes, and only the first is used, so the other three
		// are read just to consume them. Example: flags 0x24 give 0x24 & 0x20 = 0x20, so volume
		// control is reported as supported.
		if(m_maxCamVersion >= 3)
		{
			int CAM_Caps_Flags = stream.readUInt1();
			stream.readUInt1();
			stream.readUInt1();
			stream.readUInt1();
			mIsVolumeControlSupported = ((CAM_Caps_Flags & 0x20) != 0);
		}
    }

    @Override
    public AudioCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

	public boolean isVolumeControlSupported()
	{
		return mIsVolumeControlSupported;
	}
}
