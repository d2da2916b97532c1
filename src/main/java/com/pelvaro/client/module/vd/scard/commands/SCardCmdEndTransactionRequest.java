package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 * This class holds the EndTransactionRequest CMD data received on the VD channel.
 *
 */
public class SCardCmdEndTransactionRequest implements SCardCmdExternal
{
	private SCardVdHeader _header;
	private int _scContextHandle;
	private int _dispositionFlag;


	/**
	 *  Creates an object of type EndTransactionRequest from the data 
	 * contained in the provided VirtualStream streaming object. This
	 * object will be initialized with the contents received.
	 * 
	 * @param header SCardVdHeader Object associated with this cmd
	 * @param vs VirtualStream that contains actual data streamed for this cmd
	 * @throws java.io.IOException
	 */
	public SCardCmdEndTransactionRequest(SCardVdHeader header, VirtualStream vs) throws IOException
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
		return 26; 
	}


	/**
	 * Returns DisposirtionFlag value.
	 * 
	 * @return DisposirtionFlag value
	 */
	public int getDispositionFlag()
	{
		return _dispositionFlag;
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
	 * Returns SCContextHandle value
	 * 
	 * @return SCContextHandle value
	 */
	public int getSCContextHandle()
	{
		return _scContextHandle;
	}

	/**
	 * Initializes this EndTransactionRequest, contents are read from the VirtualStream
	 * provided.
	 * 
	 * @param header SCardVdHeader object associated with this cmd
	 * @param vs VirtualStream
	 * @throws java.io.IOException
	 */
	@Override
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException 
	{
		_header = header;
		_scContextHandle = vs.readInt4();
		_dispositionFlag =  vs.readInt4();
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
	 * Returns String representation of this command object.
	 * 
	 * @return String representation of this command object
	 */
	@Override
	public String toString()
	{
		String str;

		str = "SCardEndTransactionRequest: ";
		str += "SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";
		str += "DispositionFlag: 0x" + Integer.toHexString(_dispositionFlag) + " ";

		return str;
	}
}
