package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 *  This class holds the EstabishContextReply CMD data sent on the VD channel.
 *
 */
public class SCardCmdEstablishContextReply implements SCardCmdExternal
{
	/**
	 * The packet is the header plus return code (4) and context handle (4).
	 */
	private static final int	CMD_BASE_SIZE	= SCardVdHeader.getScardvdHeaderSize() + 8; 

	/**
	 * Always null, because this reply is built locally and initialize always throws.
	 */
	private  SCardVdHeader _header;
	private  int _returnCode;
	private  int _rmContextHandle;


	/**
	 * Creates an empty EstabishContextReply object.
	 */
	public SCardCmdEstablishContextReply()
	{		
	}
	
	/**
	 * Creates a EstabishContextReply object with the provided 
	 * parameters.
	 * 
	 * @param returnCode ReturnCode value
	 * @param rmContextHandle RMContextHandle value
	 */
	public SCardCmdEstablishContextReply(int returnCode, int rmContextHandle)
	{
		_returnCode = returnCode;
		_rmContextHandle = rmContextHandle;
	}
	
	/**
	 * Returns command code
	 * 
	 * @return CmdCode
	 */
	@Override
	public int getCmdCode()
	{
		return 133; 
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
	 * Returns the RMContextHandle value.
	 * 
	 * @return RMContextHandle value
	 */
	public int getRMContextHandle()
	{
		return _rmContextHandle;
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
	 * Initializes the SCardCmdEstablishContextReply for an reply cmd throws UnsupportedException.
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
		
		// The byte -123 is 0x85, which is 133 and matches getCmdCode, the EstablishContextRequest
		// code 5 plus 128.
		pos = new SCardVdHeader((short) packetSize, (byte) -123, (byte) 0).serialize(buf, pos);

		// The return code comes before the handle, matching the wire layout sized by
		// CMD_BASE_SIZE.
		pos = ArrayWriter.writeInt4(buf, pos, _returnCode);
		pos = ArrayWriter.writeInt4(buf, pos, _rmContextHandle);

		vs.writeBytes(buf, 0, packetSize);
	}

	/**
	 * Sets the RM context handle value
	 * 
	 * @param rmContextHandle RMContextHandle value
	 */
	public void setRMContextHandle(int rmContextHandle)
	{
		_rmContextHandle = rmContextHandle;
	}

	/**
	 * Sets the ReturnCode value.
	 * 
	 * @param returnCode ReturnCode value
	 */
	public void setReturnCode(int returnCode)
	{
		_returnCode = returnCode;
	}

	/**
	 * Returns string representation of this cmd object
	 * 
	 * @return String representation of this object.
	 */
	@Override
	public String toString()
	{
		String str;

		str = "SCardCmdEstablishContextReply: ";
		str += "ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";
		str += "RMContextHandle: 0x" + Integer.toHexString(_rmContextHandle) + " ";

		return str;
	}
}
