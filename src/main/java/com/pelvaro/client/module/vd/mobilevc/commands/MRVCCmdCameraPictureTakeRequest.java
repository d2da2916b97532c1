package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host asks the camera to take a picture in a format. Command 32; after the header: pictureId (4) pictureformat (2).
 */
public class MRVCCmdCameraPictureTakeRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private int m_pictureId;
	private int m_pictureformat;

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
		m_pictureformat = vStream.readInt2();
	}

	public int getPictureId()
	{
		return m_pictureId;
	}

	public int getPictureformat()
	{
		return m_pictureformat;
	}

	@Override
	public String toString()
	{
		return "MRVCCmdCameraPictureTakeRequest" + ": " + "pictureId=" + m_pictureId + "; " + "pictureformat=" + m_pictureformat;
	}
}
