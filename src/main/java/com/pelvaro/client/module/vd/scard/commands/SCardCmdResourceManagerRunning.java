/*
 * Represents a header-only message. The two-argument constructor stores an incoming header, while
 * send builds a new header with command code 131 and writes only those bytes. send never reads
 * _header, so an object made with the no-argument constructor can be sent without being
 * initialized.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdResourceManagerRunning implements SCardCmdExternal
{
	/**
	 * There is no payload, so the message size equals the header size.
	 */
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize();
	
	private SCardVdHeader _header;

    public SCardCmdResourceManagerRunning(){}

	public SCardCmdResourceManagerRunning(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		initialize(header, stream);
	}

	@Override
	public int getCmdCode() {return 131;}

    @Override
    public SCardVdHeader getHeader() {return _header;}

	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{_header = header;}

	@Override
	public void send(VirtualStream stream) throws IOException
	{
		byte[] buffer = new byte[CMD_BASE_SIZE];
		int bufferOffset = 0;
		
		// The length field holds just the header size, and the third field is 0.
		SCardVdHeader header = new SCardVdHeader((short)CMD_BASE_SIZE, (byte)131, (byte)0);
		bufferOffset = header.serialize(buffer, bufferOffset);
		
		stream.writeBytes(buffer, 0, CMD_BASE_SIZE);
	}

	@Override
	public String toString()
	{
		return "SCardCmdResourceManagerRunning";
	}
 }
