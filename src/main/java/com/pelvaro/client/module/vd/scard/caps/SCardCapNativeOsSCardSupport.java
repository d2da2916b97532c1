package com.pelvaro.client.module.vd.scard.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Capability type 1: a 2-byte reader count and two reserved bytes after the cap header, 8 bytes in
 * total.
 */
public class SCardCapNativeOsSCardSupport extends WireCap
{
	// Private data section
	private static final int CAP_SIZE = 8;
	private short _supportedReadersCount;
	private byte _reserved1;
	private byte _reserved2;

	/**
	 * Creates a new SCardCapNativeOsSCardSupport object
	 * 
	 */

	public SCardCapNativeOsSCardSupport()
	{
		_supportedReadersCount = 0;
	}

	/**
	 * Creates a new SCardCapNativeOsSCardSupport object
	 * 
	 */

	public SCardCapNativeOsSCardSupport(short usSupportedReaderCount)
	{
		_supportedReadersCount = usSupportedReaderCount;
	}

	/**
	 * Creates a new SCardCapNativeOsSCardSupport object reading its contents from a VirtualStream.
	 * 
	 * @param stream The VirtualStream object to be read to construct the object and initialize it
	 * @return A new SCardCapNativeOsSCardSupport object with values read from the VirtualStream
	 *         object.
	 * @throws EOFException is thrown if there are not enough bytes left in the VirtualStream to
	 *             create the object from.
	 */
	public static SCardCapNativeOsSCardSupport createFromStream(VirtualStream stream)
			throws EOFException
	{
		SCardCapNativeOsSCardSupport me = new SCardCapNativeOsSCardSupport();

		// The count is read unsigned and then narrowed to a short, so values above 32767 come out
		// negative in Java but are written back unchanged.
		me._supportedReadersCount = (short) stream.readUInt2();
		// Reserved bytes are kept as read so that serialize sends them back the same.
		me._reserved1 = (byte) stream.readUInt1();
		me._reserved2 = (byte) stream.readUInt1();

		return me;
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
	 * Get the number of readers supported by the native OS SCard API
	 * 
	 * @return Number of readers supported by the native OS SCard API
	 */
	public short getSupportedReadersCount()
	{
		return _supportedReadersCount;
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
		// Cap type 1: native OS smart card support
		offset = VDCapHead.serialize(wire, offset,
				1, CAP_SIZE);

		offset = ArrayWriter.writeInt2(wire, offset, _supportedReadersCount);
		offset = ArrayWriter.writeByte(wire, offset, _reserved1);
		offset = ArrayWriter.writeByte(wire, offset, _reserved2);

		return offset;
	}

	/**
	 * Set the number of readers supported by the native OS SCard API
	 * 
	 * @param usValue Number of readers supported by the native OS SCard API
	 */
	public void setSupportedReadersCount(short usValue)
	{
		_supportedReadersCount = usValue;
	}

	/**
	 * Returns a readable description of this capability.
	 * 
	 * @return this returns the string representation of the object.
	 */
	@Override
	public String toString()
	{
		return "SCARDVD_CAP_TYPE_NATIVE_OS_SCARD_SUPPORT: SupportedReaderCount: "
				+ _supportedReadersCount;
	}
}
