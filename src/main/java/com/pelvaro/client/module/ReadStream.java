package com.pelvaro.client.module;

import java.io.IOException;

/**
 * The read side of a stream of little-endian protocol data (the winstation driver's stream and each
 * virtual channel's stream).
 */
public interface ReadStream
{
	/** @return the number of bytes that can be read without blocking. */
	int available() throws IOException;

	byte readByte() throws IOException;

	void readBytes(byte[] b, int offset, int length) throws IOException;

	int readInt2() throws IOException;

	int readInt3() throws IOException;

	int readInt4() throws IOException;

	/** Reads length characters; encoding 1 is UTF-16LE (two bytes a character), any other one byte a character. */
	String readString(int encoding, int length) throws IOException;

	int readUInt1() throws IOException;

	int readUInt2() throws IOException;

	int readUInt3() throws IOException;

	void skipBytes(int n) throws IOException;
}
