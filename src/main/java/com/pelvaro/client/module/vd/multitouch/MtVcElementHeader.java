/*
 * Eight-byte header in front of each element: a 4-byte byte count, then a 4-byte element type.
 * Instances come only from createFromStream. The static serialize writes the given values and
 * returns the offset just after them, and the instance form writes back the values that were read.
 * The byte count includes these 8 bytes, which readers subtract when skipping element types they
 * do not know.
 */
package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MtVcElementHeader {
	public static final int HEADER_SIZE = 8;

	private int m_byteCount;
	private int m_elementType;

	public int serialize(byte[] dataBuffer, int bufferOffset) {
		return serialize(dataBuffer, bufferOffset, m_byteCount, m_elementType);
	}

	public static int serialize(byte[] dataBuffer, int bufferOffset, int byteCount, int elementType) {
		int newOffset = bufferOffset;

		newOffset = ArrayWriter.writeInt4(dataBuffer, newOffset, byteCount);
		newOffset = ArrayWriter.writeInt4(dataBuffer, newOffset, elementType);

		return newOffset;
	}

	private MtVcElementHeader(int byteCount, int elementType) {
		m_byteCount = byteCount;
		m_elementType = elementType;
	}

	public static MtVcElementHeader createFromStream(final VirtualStream vStream) throws EOFException {
		int byteCount = vStream.readInt4();
		int elementType = vStream.readInt4();

		return new MtVcElementHeader(byteCount, elementType);
	}

	public int getByteCount() {
		return m_byteCount;
	}

	public int getElementType() {
		return m_elementType;
	}

}
