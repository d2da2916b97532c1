/*
 * Reads the host's request to map a button to a target. initialise keeps the header and then reads
 * two 2-byte values, button id first and target second. The getters return 0 until initialise has
 * run.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host maps a button to a target. Command 17; after the header: buttonId (2) buttonTarget (2).
 */
public class MRVCCmdButtonTargetSetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_buttonId;
	private int m_buttonTarget;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		m_buttonId = vStream.readInt2();
		// Read second, so it takes the 2 bytes that come right after the button id.
		m_buttonTarget = vStream.readInt2();
	}

	public int getButtonId()
	{
		return m_buttonId;
	}

	public int getButtonTarget()
	{
		return m_buttonTarget;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdButtonTargetSetRequest" + ": " + "buttonId=" + m_buttonId + "; " + "buttonTarget=" + m_buttonTarget;
	}
}
