/*
 * Builds and writes the reply to a get-reader-capabilities request. The constructor or the setters
 * supply the return code, the attribute bytes and a count-only flag. send turns them into one
 * buffer holding the header, the fixed fields and an optional payload, and writes it in a single
 * call. initialize throws, so instances are only built locally and sent, never decoded from the
 * stream.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdGetReaderCapabilitiesReply extends Object implements
		SCardCmdExternal 
{
	// member variables
	private SCardVdHeader _header;
	private int _returnCode;
	/**
	 * Attribute bytes. send reads their length, so this must be set before send is called.
	 */
	private byte[] _attributeValue;
	/**
	 * When true, send reports the attribute length but leaves the bytes out of the message.
	 */
	private boolean _bResultsByteCountOnly;

	// constants
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 8; // Header + LONG (SCARD return code) + WORD (AttributeValue offset) + WORD (ByteCount) 

	// constructor
	public SCardCmdGetReaderCapabilitiesReply(int returnCode, byte[] attributeValue, boolean bResultsByteCountOnly)
	{
		super();
		_returnCode = returnCode;
		_attributeValue = attributeValue;
		_bResultsByteCountOnly = bResultsByteCountOnly;
	}

	// accessors
	public byte getAttributeValue()[]
	{
		return _attributeValue;
	}

	public int getCmdCode()
	{
		// Matches the header command byte (byte) -98, whose unsigned value is 158.
		return 158;
	}	
	
	public SCardVdHeader getHeader()
	{
		return _header;
	}	

	public boolean getResultsByteCountOnly()
	{
		return _bResultsByteCountOnly;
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
		int offset;
		byte arrayByte[];
		int byteCount = 0;
		int cmdSize = CMD_BASE_SIZE;

		// Only a successful call with a non-empty value reports a length. A nonzero return code or
		// an empty array goes to the else branch with count 0.
		if ((_returnCode == 0) && (_attributeValue.length != 0))
		{
			byteCount = _attributeValue.length;
			if (_bResultsByteCountOnly)
			{
				// Count-only case: the buffer holds just the fixed fields. The offset field is 0
				// and the count field is the real length, for example 5 for a 5-byte attribute.
				arrayByte = new byte[cmdSize];
				SCardVdHeader header = new SCardVdHeader((short)cmdSize, 
					(byte) -98, 
					(byte) 4);
				offset = header.serialize(arrayByte, 0);
				offset = ArrayWriter.writeInt4(arrayByte, offset, _returnCode);
				offset = ArrayWriter.writeInt2(arrayByte, offset, 0);
				offset = ArrayWriter.writeInt2(arrayByte, offset, byteCount);
			}
			else
			{
				
				// Full case: a 5-byte attribute makes cmdSize CMD_BASE_SIZE + 5. The size is cast
				// to short for the header, so it must fit in 16 bits.
				cmdSize += byteCount;
				arrayByte = new byte[cmdSize];
				SCardVdHeader header = new SCardVdHeader((short)cmdSize, 
					(byte) -98, 
					(byte) 0);
				offset = header.serialize(arrayByte, 0);
				offset = ArrayWriter.writeInt4(arrayByte, offset, _returnCode);
				// The payload offset is CMD_BASE_SIZE, so the bytes copied below start right after
				// the count field.
				offset = ArrayWriter.writeInt2(arrayByte, offset, CMD_BASE_SIZE);
				offset = ArrayWriter.writeInt2(arrayByte, offset, byteCount);
				System.arraycopy(_attributeValue, 0, arrayByte, offset, _attributeValue.length);
			}
		}
		else
		{
			arrayByte = new byte[cmdSize];
			SCardVdHeader header = new SCardVdHeader((short)cmdSize, 
				(byte) -98, 
				(_bResultsByteCountOnly == true) ? (byte) 4 : (byte) 0);
			offset = header.serialize(arrayByte, 0);
			offset = ArrayWriter.writeInt4(arrayByte, offset, _returnCode);
			offset = ArrayWriter.writeInt2(arrayByte, offset, 0);
			offset = ArrayWriter.writeInt2(arrayByte, offset, byteCount); 
		}
		stream.writeBytes(arrayByte, 0, arrayByte.length);
	}

	public void setAttributeValue (byte[] attributeValue)
	{
		_attributeValue = attributeValue;
	}
	
	public void setResultsByteCountOnly (boolean bResultsByteCountOnly)
	{
		_bResultsByteCountOnly = bResultsByteCountOnly;
	}

	public void setReturnCode (int returnCode)
	{
		_returnCode = returnCode;
	}

	public String toString()
	{
		String attributeValue = SCardUtils.ByteArrayToHexString(_attributeValue);
		String s = "SCardCmdGetReaderCapabilitiesReply: ";

		s += "ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";
		s += "AttributeValue: '" + attributeValue + "' ";
		return s;
	}
}
