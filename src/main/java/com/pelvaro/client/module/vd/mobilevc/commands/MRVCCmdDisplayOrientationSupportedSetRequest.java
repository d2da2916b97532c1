/*
 * Parses the host's supported orientations set command: initialise keeps the header and reads one
 * 2-byte bit map, which getSupportedOrientations and toString report unchanged.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host sets the supported orientations (a bit map). Command 90; after the header: supportedOrientations (2).
 */
public class MRVCCmdDisplayOrientationSupportedSetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_supportedOrientations;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		// This is the only body field; before initialise runs, getSupportedOrientations returns 0
		// and getVdCommandHeader returns null.
		m_supportedOrientations = vStream.readInt2();
	}

	public int getSupportedOrientations()
	{
		return m_supportedOrientations;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdDisplayOrientationSupportedSetRequest" + ": " + "supportedOrientations=" + m_supportedOrientations;
	}
}
