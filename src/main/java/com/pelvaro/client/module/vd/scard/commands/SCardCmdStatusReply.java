/*
 * Builds a reply with a return code, a reader state flag, a protocols mask, reader names and an
 * ATR, and writes it as one message. send picks one of three layouts: full names plus ATR; names
 * size only plus ATR in byte-count-only mode; or ATR alone when there are no names or the return
 * code is nonzero. After the header, the fixed fields hold the return code, the names offset and
 * size, the state flag, the mask, the ATR offset and a one-byte ATR length, and the variable data
 * follows them. initialize throws UnsupportedOperationException.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdStatusReply implements SCardCmdExternal
{
	/**
	 * 19 = 4 (return code) + 2 + 2 (names offset and size) + 4 (state flag) + 4 (protocols mask) +
	 * 2 (ATR offset) + 1 (ATR length).
	 */
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 19;
	
	private SCardVdHeader _header;
	// outParameter
	private int    _returnCode;
	private int    _readerCardStateFlag;
	private int    _protocolsBitMask;
	// variableBlock 1: reader names
	private String[] _readerNames;
	// variableBlock 2: ATR
	private byte[] _atr;
	/**
	 * When true, the names size is reported but no name bytes are included, and the header's third
	 * field becomes 4 instead of 0.
	 */
	private boolean _bResultsByteCountOnly;

	public SCardCmdStatusReply()
	{
		_readerNames = new String[0];
		_atr = new byte[0];
		_bResultsByteCountOnly = false;
	}

	/**
	 * The arrays are stored as given. Both must be non-null, because send and toString read their
	 * lengths.
	 */
	public SCardCmdStatusReply(int returnCode, int readerCardStateFlag, int protocolsBitMask, String[] readerNames, byte[] atr, boolean bResultsByteCountOnly)
	{
		_returnCode = returnCode;
		_readerCardStateFlag = readerCardStateFlag;
		_protocolsBitMask = protocolsBitMask;
		_readerNames = readerNames;
		_atr = atr;
		_bResultsByteCountOnly = bResultsByteCountOnly;
	}
	
	public void		SetReaderNames(String[] readerNames) {_readerNames = readerNames;}
	public byte[]       getAtr() {return _atr;}
	@Override
	public int      getCmdCode() {return 152;}
    @Override
    public SCardVdHeader getHeader() {return _header;}

	public int      getProtocolsBitMask() {return _protocolsBitMask;}
	
	public int      getReaderCardStateFlag() {return _readerCardStateFlag;}
	public String[]    getReaderNames() {return _readerNames;}
	public boolean     getResultsByteCountOnly() {return _bResultsByteCountOnly;}
	public int      getReturnCode() {return _returnCode;}

	@Override
	public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
	{throw new UnsupportedOperationException();}
	
	@Override
	public void send(VirtualStream stream) throws IOException
	{
		int len = CMD_BASE_SIZE;
		byte[] buffer;
		// Names are placed only when the return code is 0; with a nonzero code they are dropped
		// even if set.
		if(_readerNames.length != 0 && _returnCode == 0)
		{
			// This must equal the length of MultiStringToByteArray's output, because the full
			// branch sizes its buffer from it.
			int multiStrSize = SCardUtils.MultiStringToByteArraySize(_readerNames);
			if(_bResultsByteCountOnly)
			{
				// Reader names size only; the ATR is still sent
				len += _atr.length;
				buffer = new byte[len];
				int bufferOffset = 0;
				SCardVdHeader header = new SCardVdHeader((short)len, (byte)152, (byte)4);
				bufferOffset = header.serialize(buffer, bufferOffset);
				bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _returnCode);
				// The names offset is 0, yet the size field still carries multiStrSize, and no
				// name bytes follow.
				bufferOffset = ArrayWriter.writeInt2(buffer, bufferOffset, 0);
				bufferOffset = ArrayWriter.writeInt2(buffer, bufferOffset, multiStrSize);
				bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _readerCardStateFlag);
				bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _protocolsBitMask);
				// With no names in the buffer, the ATR starts straight after the fixed fields.
				bufferOffset = ArrayWriter.writeInt2(buffer, bufferOffset, CMD_BASE_SIZE);
				// The cast keeps only the low 8 bits of the ATR length.
				bufferOffset = ArrayWriter.writeByte(buffer, bufferOffset, (byte)_atr.length);
				System.arraycopy(_atr, 0, buffer, bufferOffset, _atr.length);
			}
			else
			{
				// Example: names encoding to 20 bytes and a 10-byte ATR give len = CMD_BASE_SIZE +
				// 30. The names then sit at offset CMD_BASE_SIZE and the ATR at CMD_BASE_SIZE +
				// 20.
				len += multiStrSize;
				len += _atr.length;
				buffer = new byte[len];
				int bufferOffset = 0;
				SCardVdHeader header = new SCardVdHeader((short)len, (byte)152, (byte)0);
				bufferOffset = header.serialize(buffer, bufferOffset);
				bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _returnCode);
				bufferOffset = ArrayWriter.writeInt2(buffer, bufferOffset, CMD_BASE_SIZE);
				bufferOffset = ArrayWriter.writeInt2(buffer, bufferOffset, multiStrSize);
				bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _readerCardStateFlag);
				bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _protocolsBitMask);
				bufferOffset = ArrayWriter.writeInt2(buffer, bufferOffset, CMD_BASE_SIZE + multiStrSize);
				bufferOffset = ArrayWriter.writeByte(buffer, bufferOffset, (byte)_atr.length);
				byte[] multiStrBytes = SCardUtils.MultiStringToByteArray(_readerNames);
				System.arraycopy(multiStrBytes, 0, buffer, bufferOffset, multiStrBytes.length);
				bufferOffset += multiStrBytes.length;
				System.arraycopy(_atr, 0, buffer, bufferOffset, _atr.length);
			}
		}
		else
		{
			// Only sending ATR (error code or no reader names)
			len += _atr.length;
			buffer = new byte[len];
			int bufferOffset = 0;
			// The header's third field still follows the byte-count-only flag here, even though no
			// names are sent.
			SCardVdHeader header = new SCardVdHeader((short)len, (byte)152, (byte)(_bResultsByteCountOnly ? 4 : 0));
			bufferOffset = header.serialize(buffer, bufferOffset);
			bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _returnCode);
			// Both the names offset and the names size are 0 in this branch.
			bufferOffset = ArrayWriter.writeInt2(buffer, bufferOffset, 0);
			bufferOffset = ArrayWriter.writeInt2(buffer, bufferOffset, 0);
			bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _readerCardStateFlag);
			bufferOffset = ArrayWriter.writeInt4(buffer, bufferOffset, _protocolsBitMask);
			bufferOffset = ArrayWriter.writeInt2(buffer, bufferOffset, CMD_BASE_SIZE);
			bufferOffset = ArrayWriter.writeByte(buffer, bufferOffset, (byte)_atr.length);
			System.arraycopy(_atr, 0, buffer, bufferOffset, _atr.length);
		}
		// len counts every byte placed in the buffer, and the header's length field holds the same
		// value cast to short.
		stream.writeBytes(buffer, 0, len);
	}

	public void setAtr(byte[] atr) {_atr = atr;}

	public void setProtocolsBitMask(int protocolsBitMask) {_protocolsBitMask = protocolsBitMask;}
	public void setReaderCardStateFlag(int readerCardStateFlag) {_readerCardStateFlag = readerCardStateFlag;}

	public void setResultsByteCountOnly(boolean bResultsByteCountOnly) {_bResultsByteCountOnly = bResultsByteCountOnly;}
	public void setReturnCode(int returnCode) {_returnCode = returnCode;}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SCardCmdStatusReply: ");
		builder.append("ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ");
		builder.append("ReaderCardStateFlag: 0x" + Integer.toHexString(_readerCardStateFlag) + " ");
		builder.append("ProtocolsBitMask: 0x" + Integer.toHexString(_protocolsBitMask) + " ");
		builder.append("ReaderNames: ");
		for(int i=0; i < _readerNames.length; i++)
		{
			builder.append("'" + _readerNames[i] + "' ");
		}
		builder.append(" ATR: '" + SCardUtils.ByteArrayToHexString(_atr) + "' ");
		return builder.toString();
	}
}
