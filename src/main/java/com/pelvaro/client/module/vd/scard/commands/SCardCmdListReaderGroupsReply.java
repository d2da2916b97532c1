/*
 * Builds the reply that lists reader groups. The group names are packed into a multi-string by
 * SCardUtils. send writes the header, return code, payload offset, byte count and, unless
 * count-only mode is set, the packed bytes in one buffer. The default constructor starts with an
 * empty list in full-data mode, while the other constructor takes all three values. initialize
 * throws, so instances are only built locally.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdListReaderGroupsReply extends Object implements
		SCardCmdExternal
{
	// constants
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 8; // Header + LONG(SCARD return code) + WORD(ReaderGroups offset) + WORD(ByteCount) 
	
	// member variables
	private SCardVdHeader _header;
	private int _returnCode;
	private boolean  _bResultsByteCountOnly;
	/**
	 * send and toString both read its length, so it must be non-null when they run.
	 */
	private String[] _readerGroups;

	// constructors
	public  SCardCmdListReaderGroupsReply ()
	{
		super();
		_readerGroups = new String[0];
		_bResultsByteCountOnly = false;
	}

	public  SCardCmdListReaderGroupsReply (int returnCode, String[] readerGroups, boolean bResultsByteCountOnly)
	{
		super();
		_returnCode = returnCode;
		_readerGroups = readerGroups;
		_bResultsByteCountOnly = bResultsByteCountOnly;
	}
	
	/**
	 * Replaces the list; each call to send reads it afresh.
	 */
	public void SetReaderGroups (String[] readerGroups)
	{
		_readerGroups = readerGroups;
	}

	// accessors
	public int getCmdCode()
	{
		// Matches the header command byte (byte) -110, whose unsigned value is 146.
		return 146;
	}	
	
	public SCardVdHeader getHeader()
	{
		return _header;
	}	

	public String[] getReaderGroups()
	{
		return _readerGroups;
	}

	public boolean getResultsByteCountOnly()
	{
		return _bResultsByteCountOnly;
	}
	
	public int getReturnCode()
	{
		return _returnCode;
	}
	
	// methods
	public void initialize (SCardVdHeader header, VirtualStream stream)
			throws IOException
	{
		//not needed
		throw new UnsupportedOperationException();
	}

	public void send(VirtualStream stream)
		throws IOException
	{
		int offset;
		int cmdSize = CMD_BASE_SIZE;
		int byteCount = 0;
		byte arrayByte[];

		// A nonzero return code or an empty list sends only the fixed fields, with count 0.
		if ((_readerGroups.length != 0) && (_returnCode == 0))
		{
			// This count is written in both sub-branches, so it must equal the length that
			// MultiStringToByteArray produces below.
			byteCount = SCardUtils.MultiStringToByteArraySize(_readerGroups);
			if (_bResultsByteCountOnly)
			{
				// Count-only case: the offset field is 0, the count field is the packed size,
				// there is no payload, and the header flag is 4.
				arrayByte = new byte[cmdSize];
				SCardVdHeader header = new SCardVdHeader((short)cmdSize, 
					(byte) -110, 
					(byte) 4);
				offset = header.serialize(arrayByte, 0);
				offset = ArrayWriter.writeInt4(arrayByte, offset, _returnCode);
				offset = ArrayWriter.writeInt2(arrayByte, offset, 0);
				offset = ArrayWriter.writeInt2(arrayByte, offset, byteCount);
			}
			else
			{
				// Full case: a 12-byte packed list makes the buffer CMD_BASE_SIZE + 12 bytes, and
				// the payload starts at CMD_BASE_SIZE, right after the count field.
				cmdSize += byteCount;
				arrayByte = new byte[cmdSize];
				SCardVdHeader header = new SCardVdHeader((short)cmdSize, 
					(byte) -110, 
					(byte) 0);
				offset = header.serialize(arrayByte, 0);
				offset = ArrayWriter.writeInt4(arrayByte, offset, _returnCode);
				offset = ArrayWriter.writeInt2(arrayByte, offset, CMD_BASE_SIZE);
				offset = ArrayWriter.writeInt2(arrayByte, offset, byteCount);
				// The packed array must be exactly byteCount bytes long to end flush with the
				// buffer.
				byte[] readerGroupsByteArray = SCardUtils.MultiStringToByteArray(_readerGroups);
				System.arraycopy(readerGroupsByteArray, 0, arrayByte, offset, readerGroupsByteArray.length);
			}
		}
		else
		{
			arrayByte = new byte[cmdSize];
			SCardVdHeader header = new SCardVdHeader((short)cmdSize, 
				(byte) -110, 
				(_bResultsByteCountOnly) ? (byte) 4 : (byte) 0);
			offset = header.serialize(arrayByte, 0);
			offset = ArrayWriter.writeInt4(arrayByte, offset, _returnCode);
			offset = ArrayWriter.writeInt2(arrayByte, offset, 0);
			offset = ArrayWriter.writeInt2(arrayByte, offset, byteCount);
		}
		stream.writeBytes(arrayByte, 0, arrayByte.length);
	}

	public void setResultsByteCountOnly (boolean bResultsByteCountOnly)
	{
		_bResultsByteCountOnly = bResultsByteCountOnly;
	}
	
	public void setReturnCode (int returnCode)
	{
		_returnCode = returnCode;
	}
	
	public String toString()
	{
	    StringBuilder strBuffer = new StringBuilder();
	    strBuffer.append("SCardCmdListReaderGroupsReply: ");
	    strBuffer.append("ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ");
	    for (int readerGroupIdx=0; readerGroupIdx<_readerGroups.length; readerGroupIdx++) 
	    {
	    	String readerGroup = _readerGroups[readerGroupIdx];
	    	strBuffer.append("'" + readerGroup + "' ");
	    }
	    return strBuffer.toString();
	}
}
