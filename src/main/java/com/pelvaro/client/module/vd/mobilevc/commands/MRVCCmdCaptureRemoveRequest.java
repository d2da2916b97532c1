/*
 * Reads the host's request to remove a capture's media. initialise keeps the header and reads an
 * 8-byte capture id with readLong8. The id is kept in a long because it is wider than an int, and
 * it is 0 until initialise has run.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host asks to remove the media of a capture. Command 259; after the header: captureId (8).
 */
public class MRVCCmdCaptureRemoveRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private long m_captureId;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		m_captureId = vStream.readLong8();
	}

	public long getCaptureId()
	{
		return m_captureId;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdCaptureRemoveRequest" + ": " + "captureId=" + m_captureId;
	}
}
