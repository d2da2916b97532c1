package com.pelvaro.client.module.vd.scard.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Capability type 3: a 4-byte bit mask of extended commands, sent after the cap header for 8 bytes
 * in total.
 */
public class SCardCapExtendedCommandSupport extends WireCap
{
	// Private data section
	private static final int CAP_SIZE = 8;
	private int _commandBitMask;

	/**
	 * Creates a new SCardCapExtendedCommandSupport object
	 * 
	 */

	public SCardCapExtendedCommandSupport()
	{
		_commandBitMask = 0;
	}

	/**
	 * Creates a new SCardCapExtendedCommandSupport object
	 * 
	 */

	public SCardCapExtendedCommandSupport(int commandBitMask)
	{
		_commandBitMask = commandBitMask;
	}

	/**
	 * Creates a new SCardCapExtendedCommandSupport object reading its contents from a VirtualStream.
	 * 
	 * @param stream The VirtualStream object to be read to construct the object and initialize it
	 * @return A new object with values read from the VirtualStream object.
	 * @throws EOFException is thrown if there are not enough bytes left in the VirtualStream to
	 *             create the object from.
	 */
	public static SCardCapExtendedCommandSupport createFromStream(VirtualStream stream)
			throws EOFException
	{
		SCardCapExtendedCommandSupport me = new SCardCapExtendedCommandSupport();

		// Only the 4-byte mask is read, so the stream must already be past the cap header.
		me._commandBitMask = stream.readInt4();

		return me;
	}

	/**
	 * Gets the bit mask of the extended commands supported by the client or server side.
	 * 
	 * @return Extended commands bit mask value, between 0x00000000 and 0xFFFFFFFF
	 */
	public int getCommandBitMask()
	{
		return _commandBitMask;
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
		// Cap type 3: extended command support
		offset = VDCapHead.serialize(wire, offset, 3,
				CAP_SIZE);

		offset = ArrayWriter.writeInt4(wire, offset, _commandBitMask);

		return offset;
	}

	/**
	 * Set the bit mask of the supported extended commands of this object.
	 * 
	 * @param value New extended commands bit mask value of this object
	 */
	public void setCommandBitMask(int value)
	{
		_commandBitMask = value;
	}

	/**
	 * Returns a readable description of this capability.
	 * 
	 * @return this returns the string representation of the object.
	 */
	@Override
	public String toString()
	{
		return "SCARDVD_CAP_TYPE_EXTENDED_COMMAND_SUPPORT: CommandBitMask: 0x"
				+ Integer.toHexString(_commandBitMask);
	}
}
