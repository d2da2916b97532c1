package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 * This class holds the SCardCmdDisconnectRequest CMD data received on the VD channel.
 *
 */
public class SCardCmdDisconnectRequest implements SCardCmdExternal
{
	private SCardVdHeader _header;
	private int _scContextHandle;
	private int _dispositionFlag;

	/**
	 * Creates an object of type DisconnectRequest from the data 
	 * contained in the provided VirtualStream streaming object. This
	 * object will be initialized with the contents received.
	 * 
	 * @param header SCardVdHeader object
	 * @param vs VirtualStream that contains actual data streamed for this cmd
	 * @throws java.io.IOException
	 */
	public SCardCmdDisconnectRequest(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		initialize(header, vs);
	}

	/**
	 * Returns command code
	 * 
	 * @return CmdCode
	 */
	@Override
	public int getCmdCode()
	{
		return 23; 
	}

	/**
	 * Returns the DispositionFlag value.
	 * 
	 * @return DispositionFlag value
	 */
	public int getDispositionFlag()
	{
		return _dispositionFlag;
	}

	/**
	 * Returns SCardVdHeader object.
	 * 
	 * @return SCardVdHeader Object
	 */
	@Override
	public SCardVdHeader getHeader()
	{
		return _header;
	}

	/**
	 * Returns SCContextHandle value
	 * 
	 * @return SCContextHandle value
	 */
	public int getSCContextHandle()
	{
		return _scContextHandle;
	}

	/**
	 * Initializes the SCardCmdDisconnectRequest object. This method reads 
	 * data from provided Virtual Stream and populates the internal members.
	 * 
	 * @param header SCardVdHeader
	 * @param vs  VirtualStream
	 *  
	 * @throws java.io.IOException
	 */
	@Override
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException 
	{
		_header = header;
		_scContextHandle = vs.readInt4();
		_dispositionFlag = vs.readInt4();
	}

	/**
	 * Marshals the CMD data and sends it over the VD channel. Since this class is
	 * to represent request from the peer, this operation is not supported and will
	 * always throw {@link UnsupportedOperationException}  
	 * 
	 * @param vs VirtualStream 
	 * @throws java.io.IOException 
	 */
	@Override
	public void send(VirtualStream vs) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns string representation of this cmd object.
	 * 
	 * @return String representation of this cmd object.
	 */
	@Override
	public String toString()
	{
		String str;

		str = "SCardDisconnectRequest: ";
		str += "SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";
		// The label reads InitializationFlag, but the value printed is the disposition flag.
		str += "InitializationFlag: 0x" + Integer.toHexString(_dispositionFlag) + " ";

		return str;
	}
}
