package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host asks for the file name of a picture taken by the camera. Command 33; after the header: pictureId (4).
 */
public class MRVCCmdCameraPictureFilenameGetRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_pictureId;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		m_pictureId = vStream.readInt4();
	}

	public int getPictureId()
	{
		return m_pictureId;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdCameraPictureFilenameGetRequest" + ": " + "pictureId=" + m_pictureId;
	}
}
