/*
 * Builds and writes a fixed-size reply holding a return code and an active protocol. The values
 * come from the two-argument constructor or the setters. send serializes a new header and then
 * both 4-byte integers into one buffer, and writes that buffer to the stream in a single call. The
 * object is outbound only, because initialize throws UnsupportedOperationException.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdReconnectReply implements SCardCmdExternal
{
	/**
	 * Header plus two 4-byte integers. The same value serves as the header's length field and as
	 * the number of bytes written.
	 */
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 8;
	
	private SCardVdHeader _header;
	private int _returnCode;
	private int _activeProtocol;

	public SCardCmdReconnectReply(){}
	
	public SCardCmdReconnectReply(int returnCode, int activeProtocol)
	{
		_returnCode = returnCode;
		_activeProtocol = activeProtocol;
	}
	
	@Override
	public int getCmdCode() {return 150;}
	
	@Override
	public SCardVdHeader getHeader() {return _header;}

	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{throw new UnsupportedOperationException();}
	
	@Override
	public void send(VirtualStream stream) throws IOException
	{
		byte[] buffer = new byte[CMD_BASE_SIZE];
		int bufferOffset = 0;
		
		// The header is built here, not taken from _header. It carries the total size and command
		// code 150, the same code getCmdCode reports.
		SCardVdHeader header = new SCardVdHeader((short)CMD_BASE_SIZE, (byte)150, (byte)0);
		bufferOffset = header.serialize(buffer, bufferOffset);
		bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _returnCode);
		bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _activeProtocol);
		
		// bufferOffset only chains the writes; the byte count written comes from CMD_BASE_SIZE.
		stream.writeBytes(buffer, 0, CMD_BASE_SIZE);
	}

	public int getActiveProtocol() {return _activeProtocol;}
	public int getReturnCode() {return _returnCode;}

	public void setActiveProtocol(int activeProtocol) {_activeProtocol = activeProtocol;}
	public void setReturnCode(int returnCode) {_returnCode = returnCode;}

	@Override
	public String toString()
	{
		return "SCardCmdReconnectReply: " +
				"ReturnCode: 0x" + Integer.toHexString(_returnCode) + " " +
				"ActiveProtocol: 0x" + Integer.toHexString(_activeProtocol) + " ";
	}
}
