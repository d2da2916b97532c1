/*
 * Serializes the state of each reader into one message. send first sums each SCardReaderState's
 * getSize to size the buffer. It then writes the header, the offset of the state blocks, their
 * count and a padding byte, and finally each block in vector order. The vector passed in is stored
 * directly, and initialize throws.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;
import java.util.Vector;

public class SCardCmdReadersStatus  extends Object implements SCardCmdExternal {
	
	// member variables
	private SCardVdHeader _header;
	private Vector<SCardReaderState> _readerStates;
	
	// constants
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 4; // Header + WORD (ReaderStates offset) + BYTE (ReaderStatesCount) + BYTE (unused)

	// constructors
	public SCardCmdReadersStatus()
	{
		super();
		_readerStates = new Vector<SCardReaderState>();
	}
	
	public SCardCmdReadersStatus(Vector<SCardReaderState> readersStatus)
	{
		super();
		_readerStates = new Vector<SCardReaderState>();
		_readerStates = readersStatus;
	}
	
	// accessors
	public int getCmdCode()
	{
		// Unsigned value of the header command byte (byte) -126.
		return 130;
	}	
	
	public SCardVdHeader getHeader()
	{
		return _header;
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
		// The states are walked twice, for sizes first and then for serialization, so each
		// serialize must write exactly getSize bytes; for example, two 20-byte states make cmdSize
		// CMD_BASE_SIZE + 40.
		int cmdSize = CMD_BASE_SIZE;
		for (int readerIdx = 0; readerIdx < _readerStates.size(); readerIdx++)
		{
			SCardReaderState readerState = _readerStates.elementAt(readerIdx);
			cmdSize += readerState.getSize();
		}
		byte[] arrayByte = new byte[cmdSize];
		SCardVdHeader header = new SCardVdHeader((short)cmdSize, 
				(byte) -126, 
				(byte) 0);
		int offset = header.serialize(arrayByte, 0);
		// The state blocks start at CMD_BASE_SIZE, right after the fixed fields.
		offset = ArrayWriter.writeInt2(arrayByte, offset, CMD_BASE_SIZE);
		// The block count takes a single byte, followed by one zero padding byte.
		offset = ArrayWriter.writeByte(arrayByte, offset, _readerStates.size());
		offset = ArrayWriter.writeByte(arrayByte, offset, 0);
		for (int readerIdx = 0; readerIdx < _readerStates.size(); readerIdx++)
		{
			SCardReaderState readerState = _readerStates.elementAt(readerIdx);
			offset = readerState.serialize(arrayByte, offset);
		}
		// Writes all cmdSize bytes, which is the whole buffer.
		stream.writeBytes(arrayByte, 0, cmdSize);
	}

	public String toString()
	{
	    StringBuilder strBuffer = new StringBuilder();
	    strBuffer.append("SCardCmdReadersState: ");
	    
	    strBuffer.append("ReaderStateBlocksCount: " + _readerStates.size() + " ");
	    for (int readerStateIdx=0; readerStateIdx<_readerStates.size();readerStateIdx++) 
	    {
	    	SCardReaderState readerState = _readerStates.elementAt(readerStateIdx);
	    	strBuffer.append(readerState.toString());
	    }
	    return strBuffer.toString();
	}
}
