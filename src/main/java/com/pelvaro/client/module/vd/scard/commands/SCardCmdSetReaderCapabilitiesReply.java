/*
 * Writes a reply made of the header followed by one 4-byte return code, set through the
 * constructor or setReturnCode. send fills a CMD_BASE_SIZE buffer and writes it in one call.
 * initialize throws UnsupportedOperationException.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdSetReaderCapabilitiesReply implements SCardCmdExternal
{
	/**
	 * Header plus the 4-byte return code.
	 */
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 4;
	
	private SCardVdHeader _header;
	private int _returnCode;

	public SCardCmdSetReaderCapabilitiesReply(){}
	
	public SCardCmdSetReaderCapabilitiesReply(int returnCode)
	{
		_returnCode = returnCode;
	}
	
	@Override
	public int getCmdCode() {return 159;}
	
	@Override
	public SCardVdHeader getHeader() {return _header;}
	
	public int getReturnCode() {return _returnCode;}

	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{throw new UnsupportedOperationException();}
	
	@Override
	public void send(VirtualStream stream) throws IOException
	{
		byte[] buffer = new byte[CMD_BASE_SIZE];
		int bufferOffset = 0;
		
		// The total size and command code 159 go into a new header; the stored _header is not used
		// when sending.
		SCardVdHeader header = new SCardVdHeader((short)CMD_BASE_SIZE, (byte)159, (byte)0);
		bufferOffset = header.serialize(buffer, bufferOffset);
		bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _returnCode);
		
		stream.writeBytes(buffer, 0, CMD_BASE_SIZE);
	}

	public void setReturnCode(int returnCode) {_returnCode = returnCode;}

	@Override
	public String toString()
	{
		return "SCardCmdSetReaderCapabilitiesReply: " +
				"ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";
	}
}
