/*
 * Reads the host's query for a boolean device property. initialise keeps the header and reads the
 * 2-byte property id that follows it. getDevicePropertyId returns that id, or 0 if initialise has
 * not run yet.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host asks for a boolean property of the device. Command 65; after the header: devicePropertyId (2).
 */
public class MRVCCmdDeviceBoolGetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_devicePropertyId;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		// Only these 2 bytes are read, so any bytes after them stay in the stream.
		m_devicePropertyId = vStream.readInt2();
	}

	public int getDevicePropertyId()
	{
		return m_devicePropertyId;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdDeviceBoolGetRequest" + ": " + "devicePropertyId=" + m_devicePropertyId;
	}
}
