/*
 * Serializes one reader state record: a 16-byte fixed part followed by the reader name bytes and
 * then the ATR. getSize gives the record length. Callers use it to size the target array, and
 * serialize also writes it as the record's first field.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardUtils;

public class SCardReaderState {
	/**
	 * The fixed part holds total size, name offset, name length, ATR offset and ATR length (two
	 * bytes each), then four zero bytes, then the four-byte state mask.
	 */
	private static final int BASE_SIZE = 16;

	private int _readerStateBitMask;
	private String _readerName;
	private byte[] _atr;

	public SCardReaderState() {
		_readerName = "";
		_atr = new byte[] {};
	}

	public SCardReaderState(int readerStateBitMask, String readerName, byte[] atr) {
		_readerStateBitMask = readerStateBitMask;
		_readerName = readerName;
		_atr = atr;
	}

	public int getSize() {
		return BASE_SIZE + _atr.length + SCardUtils.StringToByteArraySize(_readerName);
	}

	/**
	 * Offsets are relative to the record start: the name begins right after the fixed part, and
	 * the ATR right after the name. For example, a name that SCardUtils.StringToByteArraySize
	 * counts as 10 bytes and a 4-byte ATR give size 30 and ATR offset 26. The array needs room for
	 * getSize() bytes from loc.
	 */
	public int serialize(byte[] bytes, int loc) {
		short oReaderName = BASE_SIZE;
		short cbReaderName = (short)SCardUtils.StringToByteArraySize(_readerName);
		short oAtr = (short)(oReaderName + cbReaderName);
		short cbAtr = (short)_atr.length;

		loc = ArrayWriter.writeInt2(bytes, loc, getSize());
		loc = ArrayWriter.writeInt2(bytes, loc, BASE_SIZE);
		loc = ArrayWriter.writeInt2(bytes, loc, cbReaderName);
		loc = ArrayWriter.writeInt2(bytes, loc, oAtr);
		loc = ArrayWriter.writeInt2(bytes, loc, cbAtr);
		loc = ArrayWriter.writeByte(bytes, loc, (byte)0);
		loc = ArrayWriter.writeByte(bytes, loc, (byte)0);
		loc = ArrayWriter.writeByte(bytes, loc, (byte)0);
		loc = ArrayWriter.writeByte(bytes, loc, (byte)0);
		loc = ArrayWriter.writeInt4(bytes, loc, _readerStateBitMask);
		byte[] readerNameRawData = SCardUtils.StringToByteArray(_readerName);
		System.arraycopy(readerNameRawData, 0, bytes, loc, cbReaderName);
		loc += cbReaderName;
		System.arraycopy(_atr, 0, bytes, loc, cbAtr);
		loc += cbAtr;
		return loc;
	}

	@Override
	public String toString() {
		String returnVal = "SCardReaderState: ReaderStateBitMask: 0x" + Integer.toHexString(_readerStateBitMask) + " ";
		returnVal += "ReaderName: '" + _readerName + "' ";
		returnVal += "ATR: '" + SCardUtils.ByteArrayToHexString(_atr) + "' ";
		return returnVal;
	}
}
