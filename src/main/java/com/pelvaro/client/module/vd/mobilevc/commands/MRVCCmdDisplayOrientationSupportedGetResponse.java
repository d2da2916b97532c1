/*
 * Builds the client's answer to the supported orientations query: the constructor captures the
 * stream, the request's transaction id and the bit map, and send lays the header and two 2-byte
 * fields into one array sized up front, then writes it in a single call.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Answers the supported orientations request: error code 0 (2), the bit map (2). Command 101, with the transaction id of the request.
 */
public class MRVCCmdDisplayOrientationSupportedGetResponse
{
	private final VirtualStream m_vStream;
	private final int m_transactionId;
	private final int m_bitMap;

	public MRVCCmdDisplayOrientationSupportedGetResponse(VirtualStream vStream, int transactionId, int bitMap)
	{
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_bitMap = bitMap;
	}

	public void send()
	{
		// 4 bytes of body: the 2-byte error code plus the 2-byte bit map.
		final int size = VdCommandHeader.HEADER_SIZE + 4;
		byte[] packet = new byte[size];
		// The total size goes into the header, and the body is written from the offset this call
		// returns.
		int offset = VdCommandHeader.serialize(packet, 0, size, 101, m_transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, 0);
		offset = ArrayWriter.writeInt2(packet, offset, m_bitMap);
		// With no stream the packet is built but dropped, and nothing is thrown.
		if (m_vStream != null)
			m_vStream.writeBytes(packet, 0, size);
	}
}
