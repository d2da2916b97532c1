/*
 * Reads definite-length DER headers from a byte array and steps through the children of one
 * constructed element. init must run first: it parses the outer header and bounds the walk by that
 * element's value.
 */
package com.pelvaro.sdk.jsse;

import java.security.cert.CertificateEncodingException;

/**
 * Walks the elements inside one constructed DER element: init enters the element at the offset,
 * getCurrent is the element at the position and skip moves past it.
 */
class DerReader {
	private byte[] data;
	private int end;
	private int position;

	void init(byte[] data, int end, int offset) throws CertificateEncodingException {
		this.data = data;
		DerElement outer = parseElement(data, offset);
		this.position = outer.getValueOffset();
		// The walk ends at whichever comes first, the caller's end or the end of the outer value.
		this.end = Math.min(end, outer.getValueOffset() + outer.getLength());
	}

	int getPosition() {
		return position;
	}

	DerElement getCurrent() throws CertificateEncodingException {
		if (position >= end)
			throw new CertificateEncodingException("no DER element at " + position);
		return parseElement(data, position);
	}

	void skip() throws CertificateEncodingException {
		DerElement current = getCurrent();
		position = current.getValueOffset() + current.getLength();
	}

	static DerElement parseElement(byte[] data, int offset) throws CertificateEncodingException {
		if (offset + 2 > data.length)
			throw new CertificateEncodingException("truncated DER element at " + offset);
		int tag = data[offset] & 0xff;
		int length = data[offset + 1] & 0xff;
		int valueOffset = offset + 2;
		// Long form: 0x82 0x01 0x00 gives count 2 and length 256. More than four length bytes, or
		// length bytes past the data, are refused.
		if (length > 0x80) {
			int count = length & 0x7f;
			if (count > 4 || valueOffset + count > data.length)
				throw new CertificateEncodingException("bad DER length at " + offset);
			length = 0;
			for (int i = 0; i < count; i++)
				length = (length << 8) | (data[valueOffset++] & 0xff);
		} else if (length == 0x80) {
			throw new CertificateEncodingException("indefinite length at " + offset);
		}
		// A four-byte length with its top bit set shifts into a negative int, which is refused
		// here along with a value running past the array.
		if (length < 0 || valueOffset + length > data.length)
			throw new CertificateEncodingException("DER element at " + offset + " runs past the data");
		return new DerElement(tag, valueOffset, length);
	}
}
