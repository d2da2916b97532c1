package com.pelvaro.sdk.cgp;

import java.net.ProtocolException;

/**
 * Class representing a piece of data that can be read sequentially. Used for
 * writing readers for binary protocols (the other way around is a much more
 * natural operation).
 */
public final class CGPBuffer {

	private byte[] data;
	private int offset;
	private int length;

	/**
	 * Create a new, undefined buffer. Before reading from this buffer, data,
	 * offset and length must be set using the accessor methods.
	 */
	public CGPBuffer() {
		this.data = new byte[0];
	}

	/**
	 * Copy data from this buffer into an array.
	 * 
	 * @return The array containing all data in the buffer.
	 */
	public final byte[] copyData() {
		return copyData(this.length);
	}

	public final byte[] copyVarData() {
		return copyData(this.readVarInt());
	}

	public byte[] getData() {
		return this.data;
	}

	/**
	 * Get the number of unread bytes in this buffer.
	 * 
	 * @return An integer value in the range [0..(size 1)]
	 */
	public int getLength() {
		return this.length;
	}

	/**
	 * Get the current offset to read or write data to in the buffer.
	 * 
	 * @return An integer value in the range [0..size), representing the start
	 *         of the unread portion of the internal array.
	 */
	public int getOffset() {
		return this.offset;
	}

	/**
	 * Read an ascii string from this buffer. Consumes data.
	 * 
	 * @param len
	 *            Number of bytes to read.
	 * @return A String containing the ascii representation of the data.
	 */
	public final String readAsciiString(int len) {
		if (this.length < len) {
			throw new IllegalStateException("Insufficient data in buffer");
		}
		char[] asciiData = new char[len];
		for (int i = 0; i < len; i++) {

			asciiData[i] = (char) (this.data[this.offset++] & 0xFF);
		}
		this.length -= len;
		return new String(asciiData);
	}

	/**
	 * Read a new buffer from this buffer. Creates a new instance of CGPBuffer
	 * referencing the underlying array, so ensure the underlying array is not
	 * modified elsewhere when using this. Consumes data.
	 * 
	 * @param numBytes
	 *            Number of bytes to read.
	 */
	public final CGPBuffer readBuffer(int numBytes) {
		if (numBytes > this.length) {
			throw new IllegalStateException("Insufficient data in buffer");
		}
		CGPBuffer buf = new CGPBuffer(this.data, this.offset, numBytes);
		this.offset += numBytes;
		this.length -= numBytes;
		return buf;
	}

	/**
	 * Read bytes from the buffer. The data is copied into dest starting at
	 * offset with length len.
	 * 
	 * @param dest
	 *            Array to write copied data to.
	 * @param offset
	 *            Start writing data to this offset in dest.
	 * @param len
	 *            Number of bytes to copy.
	 */
	public final void readData(byte[] dest, int offset, int len) {
		if (this.length < len) {
			throw new IllegalStateException("Insufficient data in buffer");
		}
		System.arraycopy(this.data, this.offset, dest, offset, len);
		this.offset += len;
		this.length -= len;
	}

	/**
	 * Read and discard a UINT8, throws ProtocolException if that value is non
	 * zero.
	 */
	public final void readReservedByte() throws ProtocolException {
		int val = this.readUInt8();
		if (val != 0) {
			throw new ProtocolException("Non-zero reserved byte");
		}
	}

	/**
	 * Read a uint16 from the data (little endian). Consumes 2 bytes of data.
	 * 
	 * @return An integer value in the range [0, 2^16 - 1]
	 */
	public final int readUInt16() {
		if (this.length < 2) {
			throw new IllegalStateException("Insufficient data in buffer");
		}
		this.length -= 2;
		int u1 = this.data[this.offset++] & 0xFF;
		int u2 = this.data[this.offset++] & 0xFF;
		return u1 | (u2 << 8);
	}

	public final int readUInt32() {
		if (this.length < 4) {
			throw new IllegalStateException("Insufficient data in buffer");
		}
		this.length -= 4;
		int u1 = this.data[this.offset++] & 0xFF;
		int u2 = this.data[this.offset++] & 0xFF;
		int u3 = this.data[this.offset++] & 0xFF;
		int u4 = this.data[this.offset++] & 0xFF;
		return u1 | (u2 << 8) | (u3 << 16) | (u4 << 24);
	}

	/**
	 * Read a uint8 from the data. Consumes 1 byte of data.
	 * 
	 * @return An integer value in the range [0, 2^8 - 1]
	 */
	public final int readUInt8() {
		if (this.length < 1) {
			throw new IllegalStateException("Insufficient data in buffer");
		}
		this.length -= 1;
		return this.data[this.offset++] & 0xFF;
	}

	/**
	 * Read a var-int. The first byte is read from the buffer. If this byte is
	 * <0x80, then this is the complete value for the var-int. In the case that
	 * the top bit of this byte is set, the lowest 7 bits are taken as the
	 * bottom 7 bits of the result and the next byte is read and taken as the
	 * next 8 bits. So, the encoding is a maximum of 2 bytes. This method
	 * consumes data.
	 * 
	 * @return An integer value in the range [0, 2^15 - 1]
	 */
	public final int readVarInt() {

		if (this.length < 1) {
			throw new IllegalStateException("Insufficient data in buffer");
		}
		byte[] entryData = this.data;
		int val = entryData[this.offset++];
		this.length -= 1;

		if ((val & 0x80) == 0x80) {
			if (this.length < 1) {
				throw new IllegalStateException("Insufficient data in buffer");
			}
			int val2 = entryData[this.offset++] & 0xFF;
			this.length -= 1;
			val = (val & 0x7F) | (val2 << 7);
		}
		return val;
	}

	/**
	 * Replace the underlying array. Note that this changes the readable bytes
	 * of the buffer, size, offset and underlying array must be replaced
	 * consistently.
	 * 
	 * @param data
	 *            Array to read data from.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Set the number of unread bytes in this buffer.
	 * 
	 * @param length
	 *            An integer value in the range [0..(size 1)]
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Set the current offset to read from the buffer.
	 * 
	 * @param offset
	 *            An integer value in the range [0..size)
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Discard data from this buffer.
	 * 
	 * @param len
	 *            Number of bytes to discard.
	 */
	public final void skipData(int len) {
		if (len > this.length) {
			throw new IllegalStateException("Insufficient data in buffer");
		}
		this.offset += len;
		this.length -= len;
	}

	/**
	 * Copy data from this buffer into an array.
	 * 
	 * @return The array containing len bytes in the buffer.
	 * @param len
	 *            Number of bytes to read.
	 */
	public final byte[] copyData(int len) {
		if (this.length < len) {
			throw new IllegalStateException("Insufficient data in buffer");
		}
		byte[] newData = new byte[len];
		System.arraycopy(this.data, this.offset, newData, 0, len);
		this.offset += len;
		this.length -= len;
		return newData;
	}

	/**
	 * Copy constructor. Creates a new instance of CGPBuffer, raw references to
	 * the underlying data/offset/length are copied.
	 * 
	 * @param other
	 *            The other instance
	 */
	public CGPBuffer(CGPBuffer other) {
		this.data = other.data;
		this.offset = other.offset;
		this.length = other.length;
	}

	/**
	 * Create buffer from array. Stores a reference to the provided array, so
	 * ensure it is not modified elsewhere.
	 * 
	 * @param data
	 *            Array to provide the data for the buffer.
	 * @param offset
	 *            Starting offset to read data from in the array.
	 * @param length
	 *            Number of bytes in the array starting from offset onwards.
	 */
	public CGPBuffer(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Create buffer from array. Stores a reference to the provided array plus
	 * length, so ensure it is not modified elsewhere.
	 * 
	 * @param data
	 *            Array to provide the data for the buffer.
	 */
	public CGPBuffer(byte[] data) {
		this.data = data;
		this.offset = 0;
		this.length = data.length;
	}
}
