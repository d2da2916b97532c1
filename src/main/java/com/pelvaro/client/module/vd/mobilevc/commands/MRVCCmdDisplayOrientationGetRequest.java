/*
 * Reads the host's orientation query, which has no body. initialise only keeps the header and
 * reads nothing from the stream.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host asks for the display orientation. Command 80; after the header: nothing.
 */
public class MRVCCmdDisplayOrientationGetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		// The stream stays where it is, since there are no bytes to read.
		m_commandHeader = commandHeader;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdDisplayOrientationGetRequest";
	}
}
