package com.pelvaro.client.module.vd.scard;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SCardVdHeader
{
	/**
	 * The header is 4 bytes on the wire: a 2 byte count, a 1 byte command and a 1 byte flags
	 * field. The size is static and settable, so setScardvdHeaderSize changes it for every caller
	 * in the process.
	 */
	private static int SCARDVD_HEADER_SIZE = 4;

	private short _byteCount;
	private byte _command;
	private byte _flagsBitMask;

	/** 
	 * Serialize this SCARDVD_HEADER into data.
	 * 
	 * <pre>
	 * SCARDVD_HEADER
	 * {
	 *		INT2 byteCount;
	 *		BYTE command;
	 *		BYTE flags;
	 * }
	 * </pre>
	 * 
	 * @param data - target data array
	 * @param offset - position in data to start from (inclusive).
	 * @return the offset in data right after the serialized SCARDVD_HEADER.
	 */
	public int serialize(byte[] data, int offset)
	{
		offset = ArrayWriter.writeInt2(data, offset, _byteCount);
		offset = ArrayWriter.writeByte(data, offset, _command);
		offset = ArrayWriter.writeByte(data, offset, _flagsBitMask);

		return offset;
	}

	/** 
	 * Serialize a SCARDVD_HEADER packet.
	 *           
	 * @param data - target data array.
	 * @param offset - position in data to start from (inclusive).
	 * @param byteCount - ByteCount value to write to data.
	 * @param command - Command value to write to data.
	 * @param flags - Flags value to write to data.
	 */
	public static int serialize(byte[] data, int offset, short byteCount, byte command, byte flags)
	{
		offset = ArrayWriter.writeInt2(data, offset, byteCount);
		offset = ArrayWriter.writeByte(data, offset, command);
		offset = ArrayWriter.writeByte(data, offset, flags);

		return offset;
	}

	/** Construct a SCARDVD_HEADER packet from its arguments */
	public SCardVdHeader(short byteCount, byte command, byte flagsBitMask)
	{
		_byteCount = byteCount;
		_command = command;
		_flagsBitMask = flagsBitMask;
	}

	/** 
	 * construct a SCardVdHeader object by deserializing data from stream
	 * 
	 * @param stream source stream from where SCARDVD_HEADER header will be deserialize
	 * @return deserialized SCARDVD_HEADER header
	 */
	public static SCardVdHeader createFromStream(VirtualStream stream) throws EOFException
	{
		// The unsigned count is narrowed to short, so counts of 32768 and above come back negative
		// from getByteCount. Reading order must match the field order used by serialize.
		return new SCardVdHeader((short)stream.readUInt2(), (byte)stream.readUInt1(), (byte)stream.readUInt1());
	}

	public static int getScardvdHeaderSize()
	{
		return SCARDVD_HEADER_SIZE;
	}

	public static void setScardvdHeaderSize(int val)
	{
		SCARDVD_HEADER_SIZE = val;
	}

	public void forceOverrideCommand(byte command)
	{
		_command = command;
	}

	public void forceOverrideFlagsBitMask(byte flagsBitMask)
	{
		_flagsBitMask = flagsBitMask;
	}

	public short getByteCount()
	{
		return _byteCount;
	}

	public byte getCommand()
	{
		return _command;
	}

	public byte getFlagsBitMask()
	{
		return _flagsBitMask;
	}

	public String toString()
	{
		// A negative command or flags byte is sign-extended here, so 0x80 prints as 0xffffff80.
		return  "SCARDVD_HEADER: ByteCount: " + _byteCount +
				" Command: 0x" + Integer.toHexString(_command) +
				" FlagsBitMask: 0x" + Integer.toHexString(_flagsBitMask);
	}
}
