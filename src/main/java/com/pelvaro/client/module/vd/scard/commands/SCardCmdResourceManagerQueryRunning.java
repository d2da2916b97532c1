/*
 * Represents an inbound request with no body beyond its header. The constructor stores the header
 * through initialize, nothing is read from the stream, and send throws
 * UnsupportedOperationException.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdResourceManagerQueryRunning implements SCardCmdExternal
{
	private SCardVdHeader _header;
	
	public SCardCmdResourceManagerQueryRunning(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		initialize(header, stream);
	}
	
	@Override
	public int getCmdCode()
	{
		return 3;
	}

    @Override
    public SCardVdHeader getHeader() {return _header;}

	/**
	 * Consumes no bytes, so the stream stays where the caller left it after reading the header.
	 */
	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{_header = header;}

	@Override
	public void send(VirtualStream stream) throws IOException
	{throw new UnsupportedOperationException();}

	@Override
	public String toString()
	{
		return "SCardCmdResourceManagerQueryRunning";
	}
}
