/*
 * Parses the host's orientation set command: initialise keeps the header it is given, reads two
 * 2-byte values from the stream into a new OrientationInformation, and getOrientationInformation
 * hands that object out.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.OrientationInformation;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host sets the display orientation. Command 81; after the header: orientation (2), flags (2).
 */
public class MRVCCmdDisplayOrientationSetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private OrientationInformation m_orientationInformation;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		OrientationInformation info = new OrientationInformation();
		// The orientation is read before the flags, so the order of the reads has to follow the
		// body layout.
		info.setOrientation(vStream.readInt2());
		info.setOrientationFlags(vStream.readInt2());
		// The object is stored only after both reads succeed, so an EOFException leaves the
		// previous value in place (null on first use).
		m_orientationInformation = info;
	}

	public OrientationInformation getOrientationInformation()
	{
		return m_orientationInformation;
	}
}
