/*
 * Decodes a get-reader-capabilities request from the stream. The constructor passes the parsed
 * header and the stream to initialize, which reads a 4-byte context handle and then a 4-byte
 * attribute id, in that order. send throws, as this command is only received.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdGetReaderCapabilitiesRequest extends Object implements SCardCmdExternal
{
	// Member variables
	private SCardVdHeader	_header;
	private int	_scContextHandle;
	private int _attributeId;
	
	// Constructors
	public SCardCmdGetReaderCapabilitiesRequest(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		initialize(header, stream);
	}
	
	// Accessors
	public int getAttributeId() {
		return _attributeId;
	}

	public int getCmdCode()
	{
		// The matching reply returns 158, which is this code plus 128.
		return 30;
	}

	public SCardVdHeader getHeader()
	{
		return _header;
	}

	public int getSCContextHandle() {
		return _scContextHandle;
	}
	
	// Methods
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		_header = header;
		// The read order must match the wire layout; swapping these two lines would swap the
		// handle and the attribute id.
		_scContextHandle = stream.readInt4();
		_attributeId = stream.readInt4();
	}

	public void send(VirtualStream stream) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	public String toString()
	{
	    String s = "SCardGetReaderCapabilitiesRequest: ";
	    s += "SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";
	    s += "AttributeId: " + _attributeId + " ";
	    return s;
	}

}
