package com.pelvaro.client.module.vd.scard.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Capability type 2: a 1-byte encoding mask, three reserved bytes and a 4-byte data value after
 * the cap header, 12 bytes in total.
 */
public class SCardCapStringEncoding extends WireCap
{
	// Private data section
	private static final int CAP_SIZE = 12;
	private byte _encodingTypeBitMask;
	private byte _reserved1;
	private byte _reserved2;
	private byte _reserved3;
	private int _encodingData;

	/**
	 * Creates a new SCardCapStringEncoding object
	 * 
	 */
	public SCardCapStringEncoding()
	{
		_encodingTypeBitMask = 0x00;
		_encodingData = 0x00000000;
	}

	/**
	 * Creates a new SCardCapStringEncoding object
	 * 
	 * 
	 * @param value Encoding type bit mask
	 * @param value2 Encoding data
	 */
	public SCardCapStringEncoding(byte value, int value2)
	{
		_encodingTypeBitMask = value;
		_encodingData = value2;
	}

	/**
	 * Creates a new SCardCapStringEncoding object reading its contents from a VirtualStream.
	 * 
	 * @param stream The VirtualStream object to be read to construct the object and initialize it
	 * @return A new SCardCapStringEncoding object with values read from the VirtualStream object.
	 * @throws EOFException is thrown if there are not enough bytes left in the VirtualStream to
	 *             create the object from.
	 */
	public static SCardCapStringEncoding createFromStream(VirtualStream stream) throws EOFException
	{
		SCardCapStringEncoding me = new SCardCapStringEncoding();

		// All fields are read in wire order after the cap header, which must already have been
		// read.
		me._encodingTypeBitMask = stream.readByte();
		me._reserved1 = stream.readByte();
		me._reserved2 = stream.readByte();
		me._reserved3 = stream.readByte();
		me._encodingData = stream.readInt4();

		return me;
	}

	/**
	 * Get the encoding command data
	 * 
	 * @return Encoding command data
	 */
	public int getEncodingData()
	{
		return _encodingData;
	}

	/**
	 * Get the encoding type bit mask
	 * 
	 * @return Encoding type bit mask
	 */
	public byte getEncodingTypeBitMask()
	{
		return _encodingTypeBitMask;
	}

	/**
	 * Gets the size, in bytes, of the buffer used to hold this object during I/O to the protocol
	 * stream.
	 * 
	 * @return the number of bytes required to hold the contents of this object during I/O.
	 */
	@Override
	public int getSize()
	{
		return CAP_SIZE;
	}

	/**
	 * Serializes this object to a wire array to send over the stream to the protocol peer.
	 * 
	 * @param wire The Byte[] array which this object will serialize itself into so that it can be
	 *            sent over the protocol stream.
	 * @param offset The offset to begin writing into the wire array at.
	 * @return The offset just after the last byte written.
	 */
	@Override
	public int serialize(byte[] wire, int offset)
	{
		// Cap type 2: string encoding
		offset = VDCapHead.serialize(wire, offset, 2, CAP_SIZE);

		offset = ArrayWriter.writeByte(wire, offset, _encodingTypeBitMask);
		offset = ArrayWriter.writeByte(wire, offset, _reserved1);
		offset = ArrayWriter.writeByte(wire, offset, _reserved2);
		offset = ArrayWriter.writeByte(wire, offset, _reserved3);
		offset = ArrayWriter.writeInt4(wire, offset, _encodingData);

		return offset;
	}

	/**
	 * Set the encoding data
	 * 
	 * @param value Encoding command data
	 */
	public void setEncodingData(int value)
	{
		_encodingData = value;
	}

	/**
	 * Set the encoding type bit mask
	 * 
	 * @param value Encoding type bit mask
	 */
	public void setEncodingTypeBitMask(byte value)
	{
		_encodingTypeBitMask = value;
	}

	/**
	 * Returns a readable description of this capability.
	 * 
	 * @return this returns the string representation of the object.
	 */
	@Override
	public String toString()
	{
		// toHexString widens the byte with its sign, so a mask of 0x80 prints as ffffff80.
		return "SCARDVD_CAP_TYPE_STRING_ENCODING: EncodingTypeBitMask: 0x"
				+ Integer.toHexString(_encodingTypeBitMask) + " EncodingData: " + _encodingData;
	}
}
