/*
 * Reads the host's button target query. initialise keeps the header and reads the 2-byte button id
 * that follows it. MRVCCmdButtonTargetGetResponse carries a button id back in its reply.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host asks what a button is mapped to. Command 16; after the header: buttonId (2).
 */
public class MRVCCmdButtonTargetGetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_buttonId;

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
	}

	/**
	 * Returns 0 until initialise has run; getVdCommandHeader returns null until then.
	 */
	public int getButtonId()
	{
		return m_buttonId;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdButtonTargetGetRequest" + ": " + "buttonId=" + m_buttonId;
	}
}
