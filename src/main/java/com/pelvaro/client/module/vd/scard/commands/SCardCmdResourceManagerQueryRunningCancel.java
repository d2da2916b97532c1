/*
 * Holds an inbound request made of a header alone. initialize, called from the constructor, keeps
 * that header without touching the stream, and send throws UnsupportedOperationException.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdResourceManagerQueryRunningCancel implements SCardCmdExternal
{
	private SCardVdHeader _header;
	
	public SCardCmdResourceManagerQueryRunningCancel(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		initialize(header, stream);
	}
	
	@Override
	public int getCmdCode() {return 4;}

    @Override
    public SCardVdHeader getHeader() {return _header;}

	/**
	 * The stream argument is ignored, since no payload is read for this command code.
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
		return "SCardCmdResourceManagerQueryRunningCancel";
	}
}
