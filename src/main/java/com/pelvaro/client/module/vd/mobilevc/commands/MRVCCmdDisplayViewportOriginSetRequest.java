/*
 * Parses the host's viewport origin set command into a ViewportOriginInfo that
 * getViewportOriginInfo and toString expose; initialise stores the header first, then reads the
 * origin fields from the stream.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.ViewportOriginInfo;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host moves the viewport. Command 86; after the header: x (4), y (4), viewport flags (2), as in
 * the origin get response.
 */
public class MRVCCmdDisplayViewportOriginSetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private ViewportOriginInfo m_viewportOriginInfo;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		// x and y go into locals first so they are read before the flags, matching the wire order,
		// even though the constructor takes the flags as its first argument.
		int x = vStream.readInt4();
		int y = vStream.readInt4();
		// If any read throws EOFException, the header is already replaced but the previous origin
		// info is kept.
		m_viewportOriginInfo = new ViewportOriginInfo(vStream.readInt2(), x, y);
	}

	public ViewportOriginInfo getViewportOriginInfo()
	{
		return m_viewportOriginInfo;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdDisplayViewportOriginSetRequest: " + m_viewportOriginInfo;
	}
}
