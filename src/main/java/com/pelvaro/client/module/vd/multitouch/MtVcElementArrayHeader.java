/*
 * Four-byte header in front of an array of elements: a 2-byte byte count, then a 2-byte element
 * count. serialize writes it with the byte count fixed at HEADER_SIZE, so that count covers only
 * the header. createFromStream reads both fields but keeps only the element count, which MtVcUtil
 * uses to loop over the elements that follow.
 */
package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public final class MtVcElementArrayHeader
{
	public static final int HEADER_SIZE = 4;
	
	private static int serialize(byte[] dataBuffer, int bufferOffset, int ByteCount, int ElementsCount)
	{
		int newOffset = bufferOffset;
		
		newOffset = ArrayWriter.writeInt2(dataBuffer, newOffset, ByteCount);
		newOffset = ArrayWriter.writeInt2(dataBuffer, newOffset, ElementsCount);
		
		return newOffset;
	}

	public static int serialize(byte[] dataBuffer, int bufferOffset, int ElementsCount)
	{
		return serialize(dataBuffer, bufferOffset, HEADER_SIZE, ElementsCount);
	}
	
	public final int m_ElementsCount;
	
	private MtVcElementArrayHeader(int p_ByteCount, int p_ElementsCount)
	{
		super();
		m_ElementsCount = p_ElementsCount;
	}

	
	public static MtVcElementArrayHeader createFromStream(final VirtualStream vStream) throws EOFException
	{
		int ByteCount = vStream.readInt2();
		int ElementsCount = vStream.readInt2();
		
		return new MtVcElementArrayHeader(ByteCount, ElementsCount);
	}
	
}
