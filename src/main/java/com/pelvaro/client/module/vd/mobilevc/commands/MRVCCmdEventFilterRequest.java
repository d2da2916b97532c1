/*
 * Parses the host's event filter command: initialise keeps the header and reads two 2-byte values,
 * event id then filter flags, which the getters and toString report unchanged.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host filters an event (65535 for all events): flags 1 filter, 0 pass. Command 208; after the header: eventId (2) filterFlags (2).
 */
public class MRVCCmdEventFilterRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_eventId;
	private int m_filterFlags;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		// Read first; an event id of 65535 is stored like any other value, with no special case in
		// this class.
		m_eventId = vStream.readInt2();
		// The flags are kept as read, with no check that they are 0 or 1.
		m_filterFlags = vStream.readInt2();
	}

	public int getEventId()
	{
		return m_eventId;
	}

	public int getFilterFlags()
	{
		return m_filterFlags;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdEventFilterRequest" + ": " + "eventId=" + m_eventId + "; " + "filterFlags=" + m_filterFlags;
	}
}
