package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 * This class holds the ConnectReply CMD data sent on the VD channel.
 *
 */
public class SCardCmdConnectReply implements SCardCmdExternal
{
	/**
	 * The fixed packet is the header plus three 4-byte fields: return code, context handle and
	 * active protocol.
	 */
	private static final int	CMD_BASE_SIZE	= SCardVdHeader.getScardvdHeaderSize() + 12; 

	/**
	 * This stays null on every path, since replies are only built locally and initialize always
	 * throws.
	 */
	private SCardVdHeader _header;
	private int _returnCode;
	private int _scContextHandle;
	private int _activeProtocol;

	/**
	 * Creates an empty ConnectReply cmd. 
	 */
	public SCardCmdConnectReply()
	{
	}

	/**
	 * Creates a ConnectReply cmd
	 * 
	 * @param returnCode
	 * @param scContextHandle
	 * @param activeProtocol
	 */
	public SCardCmdConnectReply(int returnCode, int scContextHandle, int activeProtocol)
	{
		_returnCode 		= returnCode;
		_scContextHandle 	= scContextHandle;
		_activeProtocol 	= activeProtocol;
	}
	
	/**
	 * Returns ActiveProtocol value
	 *  
	 * @return ActiveProtocol value
	 */
	public int getActiveProtocol()
	{
		return _activeProtocol;
	}
	
	/**
	 * Returns command code 
	 * 
	 * @return CmdCode
	 */
	@Override
	public int getCmdCode()
	{
		return 149;
	}

	/**
	 * Returns SCardVdHeader object
	 *  
	 * @return SCardVdHeader object
	 */
	@Override
	public SCardVdHeader getHeader()
	{
		return _header;
	}

	/**
	 * Returns ReturnCode value 
	 * @return ReturnCode value
	 */
	public int getReturnCode()
	{
		return _returnCode;
	}

	/**
	 * Returns SCContextHandle value 
	 * @return SCContextHandle value
	 */
	public int getSCContextHandle()
	{
		return _scContextHandle;
	}

	/**
	 * Initializes the SCardCmdConnectReply for an reply cmd throws UnsupportedException.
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
		
		// The header carries the total packet length. The byte -107 is 0x95, which is 149 and
		// matches getCmdCode, the ConnectRequest code 21 plus 128.
		pos = new SCardVdHeader((short) packetSize, (byte) -107, (byte) 0).serialize(buf, pos);

		// Field order is fixed by the wire layout and must match CMD_BASE_SIZE exactly.
		pos = ArrayWriter.writeInt4(buf, pos, _returnCode);
		pos = ArrayWriter.writeInt4(buf, pos, _scContextHandle);
		pos = ArrayWriter.writeInt4(buf, pos, _activeProtocol);
		
		vs.writeBytes(buf, 0, packetSize);
	}

	/**
	 * Sets the ActiveProtocol value.
	 * @param activeProtocol ActiveProtocol value
	 */
	public void setActiveProtocol(int activeProtocol)
	{
		_activeProtocol = activeProtocol;
	}

	/**
	 * Sets the ReturnCode value.
	 * @param returnCode ReturnCode value
	 */
	public void setReturnCode(int returnCode)
	{
		_returnCode = returnCode;
	}

	/**
	 * Sets the SCContextHandle value.
	 * @param scContextHandle SCContextHandle value
	 */
	public void setSCContextHandle(int scContextHandle)
	{
		_scContextHandle = scContextHandle;
	}

	/**
	 * Returns a string representation of this cmd object
	 * @return  String
	 */
	@Override
	public String toString()
	{
		String str;

		str = "SCardCmdConnectReply: ";
		str += "ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";
		str += "SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";
		str += "ActiveProtocol: 0x" + Integer.toHexString(_activeProtocol) + " ";

		return str;
	}
}
