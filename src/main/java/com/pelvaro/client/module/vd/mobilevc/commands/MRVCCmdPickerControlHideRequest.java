/*
 * Parses the host's request to hide a picker control: initialise keeps the header and reads the
 * 2-byte control id that getControlId and toString report.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host asks to hide a picker control. Command 177; after the header: controlId (2).
 */
public class MRVCCmdPickerControlHideRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_controlId;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		// The control id is the only body field; before initialise it reads as 0 and the header as
		// null.
		m_controlId = vStream.readInt2();
	}

	public int getControlId()
	{
		return m_controlId;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdPickerControlHideRequest" + ": " + "controlId=" + m_controlId;
	}
}
