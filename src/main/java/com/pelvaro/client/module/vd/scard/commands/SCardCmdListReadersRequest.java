/*
 * Decodes a list-readers request whose optional payload is a multi-string of reader group names.
 * initialize reads the RM context handle, the payload offset and the byte count, then skips to
 * that offset and turns the bytes into a String array via SCardUtils. The constructor calls
 * initialize, so the request is fully parsed once it returns. send throws.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdListReadersRequest extends Object implements
		SCardCmdExternal
{
	// constants
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 8; // Header + DWORD(RMContextHandle) + WORD(ReaderGroupsMultiStrOffset) + WORD(ReaderGroupsMultiStrByteCount)
	
	// Member variables
	private SCardVdHeader	_header;
	private int	_rmContextHandle;
	private String[] _readerGroups;
	private short _oReaderGroupsMultiStr;
	private short _readerGroupsMultiStrByteCount;
	
	// Constructors
	public SCardCmdListReadersRequest(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		// initialize assigns this again on each path that returns normally.
		_readerGroups = new String[0];
		initialize(header, stream);
	}
	
	// Accessors
	public int getCmdCode()
	{
		return 19;
	}

	public SCardVdHeader getHeader()
	{
		return _header;
	}

	public int getRMContextHandle() 
	{
		return _rmContextHandle;
	}
	
	public String[] getReaderGroups()
	{
		return _readerGroups;
	}
	
	// Methods
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		byte[] multiStrByteArray;

		_header = header;
		_rmContextHandle = stream.readInt4();
		// Both 16-bit values are stored as short.
		_oReaderGroupsMultiStr = (short)stream.readUInt2();
		_readerGroupsMultiStrByteCount = (short)stream.readUInt2();

		if (_readerGroupsMultiStrByteCount > 0)
		{
			// A nonzero count whose offset points inside the fixed fields is rejected with an
			// IOException.
			if (_oReaderGroupsMultiStr < CMD_BASE_SIZE) 
				throw new IOException("SCard VC ProtocolError: (_readerGroupsMultiStrByteCount > 0) && (_oReaderGroupsMultiStr < CMD_BASE_SIZE)");
			// skip to the ReaderGroupsMultiStr offset.
			stream.skipBytes((short)(_oReaderGroupsMultiStr - CMD_BASE_SIZE));
			// The gap between the fixed fields and the payload has just been skipped, for example
			// 2 bytes when the offset is CMD_BASE_SIZE + 2; exactly count bytes are now read and
			// decoded.
			multiStrByteArray = new byte[_readerGroupsMultiStrByteCount];
			stream.readBytes(multiStrByteArray, 0, _readerGroupsMultiStrByteCount);
			_readerGroups = SCardUtils.ByteArrayToMultiString(multiStrByteArray);
		}
		else 
		{
			// A count of 0 gives an empty list, whatever the offset is.
			_readerGroups = new String[0];
		}
	}

	public void send(VirtualStream stream) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	public String toString()
	{
		StringBuilder strBuffer = new StringBuilder();
		strBuffer.append("SCardCmdListReadersRequest: ");
		strBuffer.append("RMContextHandle: 0x" + Integer.toHexString(_rmContextHandle) + " ");
		for (int readerGroupIdx=0; readerGroupIdx<_readerGroups.length; readerGroupIdx++) 
		{
			String readerGroup = _readerGroups[readerGroupIdx];
			strBuffer.append("'" + readerGroup + "' ");
		}
		return strBuffer.toString();
	}
}
