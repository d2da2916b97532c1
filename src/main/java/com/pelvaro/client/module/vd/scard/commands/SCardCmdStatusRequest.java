/*
 * Parses an inbound request whose only body field is a 4-byte context handle, read by initialize
 * straight from the constructor. send throws UnsupportedOperationException.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdStatusRequest implements SCardCmdExternal
{
	private SCardVdHeader _header;
	private int _scContextHandle;
	
	public SCardCmdStatusRequest(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		initialize(header, stream);
	}
	
	@Override
	public int getCmdCode() {return 24;}
	
	@Override
	public SCardVdHeader getHeader() {return _header;}
	
	public int getSCContextHandle() {return _scContextHandle;}
	
	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		_header = header;
		// Exactly four bytes are read after the header. The handle is exposed through
		// getSCContextHandle and printed in hex by toString.
		_scContextHandle = stream.readInt4();
	}
	
	@Override
	public void send(VirtualStream stream) throws IOException
	{throw new UnsupportedOperationException();}
	
	@Override
	public String toString()
	{
		return "SCardStatusRequest: " + 
		"SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";
	}
}
