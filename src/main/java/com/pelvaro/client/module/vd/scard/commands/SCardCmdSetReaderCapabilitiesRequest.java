/*
 * Parses an inbound request carrying a context handle, an attribute id and a byte value. A 2-byte
 * offset and a 2-byte count locate that value in a variable block after the fixed fields.
 * initialize reads the fixed fields, then skips forward to the offset and copies count bytes; when
 * the count is not positive it stores an empty array.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdSetReaderCapabilitiesRequest implements SCardCmdExternal
{
	// Size of the fixed part of the command, before the variable block
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 12;
	
	private SCardVdHeader _header;
	
	private int _scContextHandle;
	private int _attributeId;
	
	// variableBlockSize
	private short _oAttributeValue;
	private short _attributeValueByteCount;

	// variableBlock
	// Contents _attributeValue starts at offset=this._oAttributeValue
	private byte[] _attributeValue;

	public SCardCmdSetReaderCapabilitiesRequest(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		_attributeValue = new byte[0];
		initialize(header, stream);
	}
	
	public int      getAttributeId() {return _attributeId;}
	public byte[]   getAttributeValue() {return _attributeValue;}
	@Override
	public int      getCmdCode() {return 31;}
	@Override
	public SCardVdHeader getHeader() {return _header;}
	public int      getSCContextHandle() {return _scContextHandle;}
	
	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{
		_header = header;
		
		_scContextHandle = stream.readInt4();
		_attributeId = stream.readInt4();
		
		// The offset counts from the start of the message, header included, which is why it is
		// compared with CMD_BASE_SIZE.
		_oAttributeValue = (short) stream.readInt2();
		// This is read as a short, so a count of 0x8000 or more turns negative and takes the
		// empty-value branch.
		_attributeValueByteCount = (short) stream.readInt2();
		
		if(_attributeValueByteCount > 0)
		{
			// An offset inside the fixed part would point at bytes already read, so it is
			// rejected. A negative offset produced by the short cast also fails here.
			if(_oAttributeValue < CMD_BASE_SIZE)
			{
				throw new IOException("SCard VC ProtocolError: (_attributeValueByteCount > 0) && (_oAttributeValue < CMD_BASE_SIZE)");
			}
			else
			{
				// Skips any gap before the value. For example, an offset of CMD_BASE_SIZE + 4
				// skips four bytes and then reads the value.
				stream.skipBytes((short)(_oAttributeValue - CMD_BASE_SIZE));
				byte[] attributeValue = new byte[_attributeValueByteCount];
				stream.readBytes(attributeValue, 0, _attributeValueByteCount);
				_attributeValue = attributeValue;
			}
		}
		else
		{
			_attributeValue = new byte[0];
		}
	}
	
	@Override
	public void send(VirtualStream stream) throws IOException
	{throw new UnsupportedOperationException();}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SCardCmdSetReaderCapabilitiesRequest: ");
		builder.append("SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ");
		builder.append("AttributeId: " + _attributeId + " ");
		builder.append("AttributeValue: '" + SCardUtils.ByteArrayToHexString(_attributeValue) + "' ");
		return builder.toString();
	}
}
