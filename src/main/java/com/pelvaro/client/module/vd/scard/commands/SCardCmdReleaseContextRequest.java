/*
 * Parses a request whose body after the header is a single 4-byte context handle. The constructor
 * reads it immediately through initialize, and send throws UnsupportedOperationException.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdReleaseContextRequest implements SCardCmdExternal
{
	private SCardVdHeader _header;
	private int _rmContextHandle;
	
	public SCardCmdReleaseContextRequest(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		initialize(header, stream);
	}
	
	@Override
	public int getCmdCode() {return 6;}
	
	@Override
	public SCardVdHeader getHeader() {return _header;}
	
	public int getRMContextHandle() {return _rmContextHandle;}
	
	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		_header = header;
		// Only four bytes are consumed after the header, and nothing else is read for this
		// command.
		_rmContextHandle = stream.readInt4();
	}
	
	@Override
	public void send(VirtualStream stream) throws IOException
	{throw new UnsupportedOperationException();}
	
	@Override
	public String toString()
	{
		return "SCardCmdReleaseContextRequest: " + 
		"RMContextHandle: 0x" + Integer.toHexString(_rmContextHandle) + " ";
	}
}
