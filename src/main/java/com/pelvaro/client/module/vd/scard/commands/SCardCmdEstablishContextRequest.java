package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 *  This class holds the EstabishContextRequest CMD data received on the VD channel.
 *
 */
public class SCardCmdEstablishContextRequest implements SCardCmdExternal
{
	/**
	 * The payload is a single 4-byte scope value.
	 */
	private  SCardVdHeader _header;
	private  int _scope;

	/**
	 * Creates an object of type EstabishContextRequest from the data 
	 * contained in the provided VirtualStream streaming object. This
	 * object will be initialized with the contents received.
	 * 
	 * @param header SCardVdHeader object
	 * @param vs VirtualStream that contains actual data streamed for this cmd
	 * @throws java.io.IOException
	 */
	public	SCardCmdEstablishContextRequest(SCardVdHeader header, VirtualStream vs) throws IOException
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
		return 5;
	}

	/**
	 *  Returns the Header value.
	 * @return SCardVdHeader Object passed while request is created
	 */
	@Override
	public SCardVdHeader getHeader()
	{
		return _header;
	}

	/**
	 *  Returns scope value
	 *  @return scope value
	 */
	public int getScope()
	{
		return _scope;
	}

	/**
	 * Initializes the SCardCmdEstablishContextRequest object. This method reads 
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
		_scope = vs.readInt4();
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

		str = "SCardCmdEstablishContextRequest: ";
		// Scope is printed in decimal, unlike the hex fields of the other commands.
		str += "Scope: " + _scope + " ";

		return str;
	}
}
