/*
 * Builds the reply to an is-valid-context request, which carries only a return code after the
 * header. send packs both into one buffer of exactly CMD_BASE_SIZE bytes and writes it in a single
 * call. initialize throws, so the reply is never read back.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdIsValidContextReply extends Object implements SCardCmdExternal {
	
	// member variables
	private SCardVdHeader _header;
	private int _returnCode;
		
	// constants
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 4; // Header + LONG (SCARD return code) 

	// constructors
	public SCardCmdIsValidContextReply()
	{
		super();
	}
		
	/**
	 * The no-argument constructor leaves the return code at 0 until setReturnCode is called.
	 */
	public SCardCmdIsValidContextReply(int returnCode)
	{
		super();
		_returnCode = returnCode;
	}
	
	// accessors
	public int getCmdCode()
	{
		// Equals the unsigned value of the header command byte (byte) -96.
		return 160;
	}	
	
	public SCardVdHeader getHeader()
	{
		return _header;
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
		int cmdSize = CMD_BASE_SIZE;
		byte[] arrayByte = new byte[cmdSize];
		SCardVdHeader header = new SCardVdHeader((short)cmdSize, 
			(byte) -96, 
			(byte) 0);
		
		int offset = header.serialize(arrayByte,0); // Serialize the header 
		// The returned offset is not needed, because the return code is the last field and fills
		// the buffer exactly.
		ArrayWriter.writeInt4(arrayByte, offset, _returnCode);
		stream.writeBytes(arrayByte, 0, arrayByte.length);
	}

	public void setReturnCode (int returnCode)
	{
		_returnCode = returnCode;
	}

	public String toString()
	{
	    return "ScardCmdIsValidContextReply: ReturnCode: 0x" + Integer.toHexString(_returnCode);
	}
}
