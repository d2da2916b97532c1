/*
 * Buffers command payload bytes from the dispatcher so that the driver can parse them as
 * little-endian integers and strings. One 64 KiB array serves both roles. consumeData appends at
 * offset, resetRead turns the written count into size and rewinds offset for reading, and
 * resetWrite empties the buffer for the next command.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.ReadStream;
import com.pelvaro.hdx.client.capability.QosCapability;

import java.io.IOException;

public class WDStream implements ReadStream, DataConsumer {

	private boolean isClosed = false;
	private static final int MAX_BUFFER_SIZE = 65536;

	private byte[] buffer = new byte[MAX_BUFFER_SIZE];
	private int size = 0;
	/**
	 * Write cursor while filling and read cursor after resetRead.
	 */
	private int offset = 0;

	@Override
	public int available() {
		// Meaningful only after resetRead; while filling, size is 0, so this returns minus the
		// bytes written.
		return size - offset;
	}

	// -----------------------------
	// consumer section
	// -----------------------------

	@Override
	public void consumeData(byte[] incomingBuffer, int start, int length, QosCapability.QosType qosType) {
		// Appends at offset, and more than 65536 bytes in total make arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(incomingBuffer, start, buffer, offset, length);
		offset += length;
	}

	@Override
	public void endConsuming(int code, Throwable e) {
		isClosed = true;
	}

	@Override
	public void warn(Throwable e) {
	}

	// -----------------------------
	// ReadStream implementation
	// -----------------------------
	@Override
	public byte readByte() throws IOException {
		return buffer[offset++];
	}

	@Override
	public void readBytes(byte[] b, int off, int length) throws IOException {
		System.arraycopy(buffer, offset, b, off, length);
		offset += length;
	}

	@Override
	public int readInt2() throws IOException {
		int val = (buffer[offset] & 0xff) | buffer[offset + 1] << 8;
		offset += 2;
		// Sign-extends from bit 15, so bytes 0xFE 0xFF give -2.
		if ((val & (1 << 15)) != 0) {
			val |= 0xffff0000;
		}
		return val;
	}

	@Override
	public int readInt3() throws IOException {
		int val = (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8 | buffer[offset + 2] << 16;
		offset += 3;
		// Sign-extends from bit 23 to a full int, so 0xFF 0xFF 0xFF gives -1.
		if ((val & (1 << 23)) != 0) {
			val |= 0xff000000;
		}
		return val;
	}

	@Override
	public int readInt4() throws IOException {
		int val = (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8 | (buffer[offset + 2] & 0xff) << 16
				| buffer[offset + 3] << 24;
		offset += 4;
		return val;
	}

	@Override
	public String readString(int codepage, int length) throws IOException {
		String retString;
		// Codepage 1 reads length two-byte little-endian characters, and any other codepage
		// decodes length bytes with the platform default charset.
		if (codepage == 1) {
			// unicode
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < length * 2; i += 2) {
				sb.append((char) ((buffer[offset + i] & 0xff) + (buffer[offset + i + 1] << 8)));
			}
			retString = new String(sb);
		} else {
			retString = new String(buffer, offset, length);
		}
		// Advances by bytes, not characters: 2 * length for codepage 1.
		offset += length * (codepage == 1 ? 2 : 1);
		return retString;
	}

	@Override
	public int readUInt1() throws IOException {
		return buffer[offset++] & 0xff;
	}

	@Override
	public int readUInt2() throws IOException {
		int val = (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8;
		offset += 2;
		return val;
	}

	@Override
	public int readUInt3() throws IOException {
		int val = (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8 | (buffer[offset + 2] & 0xff) << 16;
		offset += 3;
		return val;
	}

	public void resetRead() {
		// The count of bytes written becomes the readable limit.
		this.size = offset;
		offset = 0;
	}

	public void resetWrite() {
		// Empties the buffer, so the next consumeData writes from index 0.
		this.size = 0;
		offset = 0;
	}

	@Override
	public void skipBytes(int forward) throws IOException {
		offset += forward;
	}
}
