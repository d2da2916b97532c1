/*
 * Holds the host's keyboard state query; there is no body, so initialise only keeps the header
 * that getVdCommandHeader returns.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host asks for the keyboard state. Command 128; after the header: nothing.
 */
public class MRVCCmdKeyboardStateGetRequest implements MRVCHost2ClientCommand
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
		// Nothing is read from the stream, as the command ends at its header; before this call the
		// header is null.
		m_commandHeader = commandHeader;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdKeyboardStateGetRequest";
	}
}
