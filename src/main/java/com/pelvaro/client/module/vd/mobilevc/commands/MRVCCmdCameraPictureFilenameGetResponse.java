/*
 * Builds the reply that carries a picture's file name back to the host. The constructor encodes
 * the name as UTF-8 and sets the error code, then send lays out an 18-byte fixed part followed by
 * the name bytes and writes it to the virtual stream. The error code stays 1 unless a non-null
 * name was encoded, in which case it becomes 0.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.util.LogFacade;

import java.io.UnsupportedEncodingException;

public class MRVCCmdCameraPictureFilenameGetResponse
{
	private static final String TAG = "MRVCCmdCameraPictureFil";

	/**
	 * Size of the header plus the fixed fields written in send; it is also the offset where the
	 * file name bytes begin.
	 */
	private static final int COMMAND_STRUCTURE_SIZE = 18;

	private VirtualStream m_vStream;
	private int m_transactionId;
	private int m_errorCode;
	private int m_pictureId;
	private int m_fileNameLength;
	private byte[] m_utf8FileName;
	
	private final String UTF8_CHARSET;

	public MRVCCmdCameraPictureFilenameGetResponse(VirtualStream vStream, int transactionId, int pictureId, String cameraPictureFileName)
	{
		UTF8_CHARSET = PlatformUtils.getCharsetName("UTF8");
		// Start as a failure with an empty name; only a successful encoding below clears the error
		// and sets the length.
		m_errorCode = 1;
		m_fileNameLength = 0;
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_pictureId = pictureId;
		if(cameraPictureFileName != null)
		{
			try 
			{
				m_utf8FileName = cameraPictureFileName.getBytes(UTF8_CHARSET);
				m_fileNameLength = m_utf8FileName.length;
				m_errorCode = 0;
			}
			catch (UnsupportedEncodingException e) 
			{
				LogFacade.logError(TAG, LogFacade.describeThrowable(e));
			}
			catch(Exception e)
			{
				LogFacade.logError(TAG, LogFacade.describeThrowable(e));
			}
		}
	}
	
	/*
	 * The fixed part of the command is followed by the UTF-8 file name bytes.
	 */
	public void send()
	{
		// Example: a name that encodes to 10 bytes gives a 28-byte buffer, with the name at bytes
		// 18 to 27.
		int size = COMMAND_STRUCTURE_SIZE + m_fileNameLength;
		byte buf[] = new byte[size];
		int pos = 0;
		
		pos = VdCommandHeader.serialize(buf, pos, size, 41, m_transactionId);
		pos = ArrayWriter.writeInt2(buf, pos, m_errorCode);
		pos = ArrayWriter.writeInt2(buf, pos, 2);
		pos = ArrayWriter.writeInt4(buf, pos, m_pictureId);
		pos = ArrayWriter.writeInt2(buf, pos, m_fileNameLength);
		// file name offset
		pos = ArrayWriter.writeInt2(buf, pos, COMMAND_STRUCTURE_SIZE);
		
		// With a null or unencodable name, only the fixed part goes out, with error code 1 and
		// length 0.
		if(m_fileNameLength > 0)
		{
			System.arraycopy(m_utf8FileName, 0, buf, COMMAND_STRUCTURE_SIZE, m_fileNameLength);
		}

		if(m_vStream != null)
		{
			m_vStream.writeBytes(buf, 0, size);
		}
	}
}
