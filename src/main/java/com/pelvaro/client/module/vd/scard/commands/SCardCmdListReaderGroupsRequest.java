/*
 * Decodes a list-reader-groups request. The constructor passes the parsed header and the stream to
 * initialize, which reads one 4-byte RM context handle. send throws since this command is only
 * received.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdListReaderGroupsRequest extends Object implements
		SCardCmdExternal
{
	// Member variables
	private SCardVdHeader	_header;
	private int	_rmContextHandle; 
	
	// Constructors
	public SCardCmdListReaderGroupsRequest(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		initialize(header, stream);
	}
	
	// Accessors
	public int getCmdCode()
	{
		// Its reply, SCardCmdListReaderGroupsReply, returns 146, which is this code plus 128.
		return 18;
	}

	public SCardVdHeader getHeader()
	{
		return _header;
	}

	public int getRMContextHandle() 
	{
		return _rmContextHandle;
	}
	
	// Methods
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		_header = header;
		// Only this handle follows the header; no payload is read.
		_rmContextHandle = stream.readInt4();
	}

	public void send(VirtualStream stream) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	public String toString()
	{
	    String s = "SCardCmdListReaderGroupsRequest: ";
	    s += "RMContextHandle: 0x" + Integer.toHexString(_rmContextHandle) + " ";
	    return s;
	}

}
