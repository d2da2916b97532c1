/*
 * Parses the host's viewport set command; the body layout is left entirely to
 * ViewportInfo.createFromStream, and the result is kept for getViewportInfo and toString.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host sets the viewport. Command 88; after the header: the viewport as ViewportInfo reads it.
 */
public class MRVCCmdDisplayViewportSetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private ViewportInfo m_viewportInfo;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		// Whatever createFromStream consumes is the whole body here; an EOFException from it
		// passes through after the header has already been stored.
		m_viewportInfo = ViewportInfo.createFromStream(vStream);
	}

	public ViewportInfo getViewportInfo()
	{
		return m_viewportInfo;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdDisplayViewportSetRequest: " + m_viewportInfo;
	}
}
