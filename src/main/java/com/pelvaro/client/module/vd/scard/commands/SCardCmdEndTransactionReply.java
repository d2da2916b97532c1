package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 * This class holds the EndTransactionReply CMD data sent on the VD channel.
 *
 */
public class SCardCmdEndTransactionReply implements SCardCmdExternal
{
	/**
	 * The packet is the header plus the 4-byte return code.
	 */
	private static final int	CMD_BASE_SIZE	= SCardVdHeader.getScardvdHeaderSize() + 4; 

	/**
	 * Always null, because this reply is built locally and initialize always throws.
	 */
	private SCardVdHeader _header;
	private int _returnCode;


	/**
	 * Creates a EndTransactionReply object.
	 */
	public SCardCmdEndTransactionReply()
	{
	}
	
	/**
	 * Creates a EndTransactionReply command with the parameter specified.
	 * 
	 * @param returnCode ReturnCode value
	 */
	public SCardCmdEndTransactionReply(int returnCode)
	{
		_returnCode = returnCode;
	}
	
	/**
	 * Returns command code
	 * 
	 * @return CmdCode
	 */
	@Override
	public int getCmdCode()
	{
		return 154;
	}

	/**
	 * Returns  SCardVdHeader object 
	 * 
	 * @return  SCardVdHeader object
	 */
	@Override
	public SCardVdHeader getHeader()
	{
		return _header;
	}

	/**
	 * Returns ReturnCode value
	 * 
	 * @return ReturnCode value
	 */
	public int getReturnCode()
	{
		return _returnCode;
	}

	/**
	 * Initializes the SCardCmdEndTransactionReply for an reply cmd throws UnsupportedException.
	 * This only for compliance with the interface. 
	 * 
	 * @param header SCardVdHeader object
	 * @param vs  VirtualStream
	 *  
	 * @throws java.io.IOException
	 */
	@Override
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException 
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Marshals the CMD data and sends it over the VD channel.
	 * 
	 * @param vs VirtualStream
	 * @throws java.io.IOException
	 */
	@Override
	public void send(VirtualStream vs) throws IOException
	{
		int	packetSize = CMD_BASE_SIZE;
		int	pos = 0;
		
		byte[] buf = new byte[packetSize];
		
		// The byte -102 is 0x9A, which is 154 and matches getCmdCode, the EndTransactionRequest
		// code 26 plus 128.
		pos = new SCardVdHeader((short) packetSize, (byte) -102, (byte) 0).serialize(buf, pos);

		pos = ArrayWriter.writeInt4(buf, pos, _returnCode);

		vs.writeBytes(buf, 0, packetSize);
	}

	/**
	 * Sets the ReturnCode value
	 * 
	 * @param returnCode ReturnCode value
	 */
	public void setReturnCode(int returnCode)
	{
		_returnCode = returnCode;
	}

	/**
	 * Returns the String representation of this command object.
	 * 
	 * @return String representation of the EndTransactionReply object.
	 */
	@Override
	public String toString()
	{
		String str;

		str = "SCardCmdEndTransactionReply: ";
		str += "ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";

		return str;
	}
}
