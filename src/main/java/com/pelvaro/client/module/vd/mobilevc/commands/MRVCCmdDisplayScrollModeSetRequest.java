/*
 * Parses the host's scroll mode set command: initialise keeps the header and reads the single
 * 2-byte mode that getScrollMode and toString expose.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host sets the scroll mode. Command 83; after the header: scrollMode (2).
 */
public class MRVCCmdDisplayScrollModeSetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_scrollMode;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		// Only one 2-byte value follows the header; until initialise runs, the mode reads as 0 and
		// the header as null.
		m_scrollMode = vStream.readInt2();
	}

	public int getScrollMode()
	{
		return m_scrollMode;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdDisplayScrollModeSetRequest" + ": " + "scrollMode=" + m_scrollMode;
	}
}
